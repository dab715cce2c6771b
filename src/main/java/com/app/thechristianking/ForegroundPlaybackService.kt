/*
 * Plays one internet radio stream in a started foreground service and keeps a "now playing" title
 * from three sources: the player's metadata callback, a poller that reads status endpoints, and a
 * poller that opens its own stream connection to read in-stream ICY metadata. Play and stop
 * requests arrive as intents or media-session commands, and both go through the session's
 * transport controls into startStreaming or stopStreaming. Every source checks its title against
 * the shared lastMetadata, stores it, broadcasts it and launches
 * updateMediaSessionAndNotification, which looks up artwork and rebuilds the session metadata and
 * the notification. The two pollers run in serviceScope, and onDestroy cancels that scope before
 * it releases the player and the session.
 */
package com.app.thechristianking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.media.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.CommentFrame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Created once per start. onCreate builds the channel, the session and a prepared but silent
 * player. The first play command makes it foreground and starts polling. A stop or pause command
 * tears everything down through stopSelf.
 */
class ForegroundPlaybackService : Service() {

    /**
     * Null before onCreate and after onDestroy. Every use goes through a safe call, so play or
     * stop commands at those times leave the player alone.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Receives the play, pause and stop commands and publishes playback state, title and artwork.
     * Its token also links the notification's media style to this session.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Both the player and the ICY poller open this same address, so the poller reads the metadata
     * of the stream that is playing.
     */
    private val streamUrl = "https://stream.lantern.example/stream/lanternmelody"

    // Service-scoped coroutine scope so background work (status polling, ICY polling, artwork fetch) can be cancelled
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Polling jobs (use scope above)
    private var statusPollJob: Job? = null
    /**
     * Only one ICY poll loop runs at a time, because startIcyPolling cancels the previous job
     * before it stores a new one.
     */
    private var icyPollJob: Job? = null
    /**
     * The last title accepted from any source. It is the duplicate gate for all three sources, and
     * the status poller reads it to decide whether a non-Romanian title may replace it. It is
     * written from the metadata callback and from IO coroutines. Its value is kept across play and
     * stop.
     */
    private var lastMetadata: String? = null

    /**
     * The channel has to exist before any notification is posted on CHANNEL_ID. The session has to
     * exist before a command can reach onStartCommand's transport-control calls.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        initMediaSession()
        setupPlayer()
    }

    /**
     * Pause and stop both map to stopStreaming, so pausing from a headset or a lock screen ends
     * the foreground state and the service itself, not only the sound.
     */
    private fun initMediaSession() {
        mediaSession = MediaSessionCompat(this, "LanternMelodySession").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() = startStreaming()
                override fun onPause() = stopStreaming()
                override fun onStop() = stopStreaming()
            })
            // The session must be active before media-button events and controller commands are
            // routed to its callback.
            isActive = true
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        }
        val playbackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1f)
        // Starts as STOPPED at position 0 with play, play/pause and stop offered, so controllers
        // show a play control before anything is playing.
        mediaSession?.setPlaybackState(playbackStateBuilder.build())
    }

    /**
     * Notification buttons send ACTION_PLAY and ACTION_STOP here. Calling transportControls sends
     * them through the same session callback that external controllers use. MediaButtonReceiver
     * turns key events into those same callback calls.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> mediaSession?.controller?.transportControls?.play()
            ACTION_STOP -> mediaSession?.controller?.transportControls?.stop()
            Intent.ACTION_MEDIA_BUTTON -> MediaButtonReceiver.handleIntent(mediaSession, intent)
        }
        // START_STICKY lets the system recreate the service after it has been killed. The intent
        // can then be null, and the when matches no branch, so nothing starts playing by itself.
        return START_STICKY
    }

    /**
     * Builds the player and prepares it without starting it. Audio starts only when startStreaming
     * sets playWhenReady. It also registers the metadata handler that feeds the title pipeline.
     */
    private fun setupPlayer() {
        // Enable Icy metadata header via DataSource
        val extraHeaders = mapOf("Icy-MetaData" to "1")
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("Mozilla/5.0")
            .setDefaultRequestProperties(extraHeaders)

        // A live radio stream is one endless HTTP response, so it is loaded as a single
        // progressive source.
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(streamUrl))

        val localPlayer = SimpleExoPlayer.Builder(this).build()
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()
        // The true flag lets the player manage audio focus itself, pausing and resuming when other
        // apps take focus.
        localPlayer.setAudioAttributes(audioAttrs, true)

        localPlayer.setMediaSource(mediaSource)

        // Log player errors
        localPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "Player error: ${error.message}")
            }
        })

        // Build MetadataOutput implementation
        val metadataOutput = object : MetadataOutput {
            // Collects title candidates from every entry of one metadata event and keeps the best
            // one. For example, an event with an IcyInfo title "A - B" and a comment frame "hello"
            // gives the candidates ["A - B", "hello"]. chooseBestTitle then returns "A - B"
            // through its dash rule, unless a candidate looks Romanian.
            override fun onMetadata(metadata: Metadata) {
                try {
                    Log.d(TAG, "onMetadata called, entries=${metadata.length()}")
                    // The second element of each pair records where the value came from for
                    // debugging. Only the first element is passed on.
                    val candidates = mutableListOf<Pair<String, String>>() // value, origin
                    var icyTitle: String? = null

                    for (i in 0 until metadata.length()) {
                        val entry = metadata[i]
                        when (entry) {
                            is IcyInfo -> {
                                // An IcyInfo entry with an empty title still reaches this branch.
                                // It adds no candidate and leaves icyTitle unchanged.
                                val t = entry.title ?: ""
                                Log.d(TAG, "IcyInfo title='$t'")
                                if (t.isNotEmpty()) {
                                    icyTitle = t
                                    candidates.add(t to "icyinfo")
                                }
                            }
                            is TextInformationFrame -> {
                                Log.d(TAG, "metadata entry class=${entry.javaClass.name} entry=$entry")
                                // The "TXXX" fallback is only a label in the origin tag. It does
                                // not change which value is chosen.
                                val id = entry.id ?: "TXXX"
                                val value = entry.value ?: ""
                                Log.d(TAG, "TextInformationFrame id=$id value=$value")
                                if (value.isNotEmpty()) candidates.add(value to "TIF:$id")
                            }
                            is CommentFrame -> {
                                Log.d(TAG, "metadata entry class=${entry.javaClass.name} entry=$entry")
                                val lang = entry.language ?: ""
                                val desc = entry.description ?: ""
                                val text = entry.text ?: ""
                                Log.d(TAG, "CommentFrame lang=$lang description=$desc text=$text")
                                if (text.isNotEmpty()) candidates.add(text to "COMM:$lang")
                            }
                            else -> {
                                Log.d(TAG, "metadata entry class=${entry.javaClass.name} entry=$entry")
                                // Entries of any other type are only considered when their string
                                // form contains the spaced dash, which keeps most unrelated
                                // entries out of the candidates.
                                val s = entry.toString()
                                // Other entries may carry an "artist - title" text
                                if (s.contains(" - ")) {
                                    Log.v(TAG, "Adding unknown metadata candidate from toString")
                                    candidates.add(s to "unknown")
                                }
                            }
                        }
                    }

                    // Decide best candidate using heuristics (prefer Romanian text when present)
                    val bestTitle = chooseBestTitle(candidates.map { it.first }, icyTitle)
                    // When the same title arrives again, this check keeps the broadcast and the
                    // artwork lookup from repeating.
                    if (!bestTitle.isNullOrEmpty() && bestTitle != lastMetadata) {
                        Log.d(TAG, "Selected metadata title='$bestTitle'")
                        lastMetadata = bestTitle
                        broadcastMetadata(bestTitle)
                        // update notification/media session
                        serviceScope.launch {
                            updateMediaSessionAndNotification(bestTitle)
                        }
                    } else {
                        Log.v(TAG, "No new metadata selected (best=$bestTitle last=$lastMetadata)")
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "Error processing Metadata: ${t.message}")
                }
            }
        }

        // Register the MetadataOutput through reflection when the player offers addMetadataOutput
        var registered = false
        // Looks for a public addMetadataOutput method that takes one parameter whose type name
        // contains "MetadataOutput" or that accepts a MetadataOutput. It calls that method with
        // the handler when it finds one.
        try {
            val playerClass = localPlayer.javaClass
            val method = playerClass.methods.firstOrNull { m ->
                m.name == "addMetadataOutput" && m.parameterTypes.size == 1 &&
                        (m.parameterTypes[0].simpleName.contains("MetadataOutput", true)
                                || m.parameterTypes[0].isAssignableFrom(MetadataOutput::class.java))
            }
            if (method != null) {
                method.invoke(localPlayer, metadataOutput)
                registered = true
                Log.d(TAG, "Registered MetadataOutput via reflection (method=${method.name})")
            } else {
                // Players without addMetadataOutput hand metadata to a Player.Listener's onMetadata
                localPlayer.addListener(object : Player.Listener {
                    override fun onMetadata(metadata: Metadata) = metadataOutput.onMetadata(metadata)
                })
                registered = true
                Log.d(TAG, "No 'addMetadataOutput' method found on player class ${playerClass.name}; registered MetadataOutput via Player.Listener.onMetadata")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to register MetadataOutput via reflection: ${t.message}")
        }
        // Both branches above set registered, so this warning appears only when the lookup or the
        // invocation threw.
        if (!registered) {
            Log.w(TAG, "MetadataOutput not registered; ICY metadata may not be received by ExoPlayer. Fallback polling will be used.")
        }

        // The player starts buffering here. Sound begins only when startStreaming sets
        // playWhenReady to true.
        localPlayer.prepare()
        player = localPlayer
    }

    /**
     * Selects the best candidate title using simple heuristics:
     *  - dedupe
     *  - prefer candidate containing Romanian-specific characters or common Romanian words
     *  - prefer "artist - title" form if available
     *  - fallback to icy title or longest candidate
     */
    private fun chooseBestTitle(candidates: List<String>, icyFallback: String?): String? {
        // An empty list returns the ICY title as it is. That can be null, and callers treat null
        // and empty the same way.
        if (candidates.isEmpty()) return icyFallback
        // Normalize and dedupe
        val cleaned = candidates.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Reached when every candidate was blank. For example, ["  ", ""] trims to nothing.
        if (cleaned.isEmpty()) return icyFallback

        // Prefer candidates that look Romanian
        val romanianFiltered = cleaned.filter { it.looksRomanian() }
        // Among the Romanian-looking candidates the longest one wins. For ["Ana - Inima", "Ana -
        // Inima mea"] the result is "Ana - Inima mea".
        if (romanianFiltered.isNotEmpty()) return romanianFiltered.maxByOrNull { it.length }

        // Prefer "artist - title" like strings
        val withDash = cleaned.filter { it.contains(" - ") }
        // Here list order decides, which is the order of the metadata entries in the event, not
        // length.
        if (withDash.isNotEmpty()) return withDash.first()

        // Prefer icy fallback if present and not duplicate
        if (!icyFallback.isNullOrEmpty() && icyFallback !in cleaned) return icyFallback

        // Otherwise pick the longest candidate as a best-effort
        return cleaned.maxByOrNull { it.length }
    }

    /** Basic Romanian detector: diacritics or common words */
    private fun String.looksRomanian(): Boolean {
        // A match on any one of the listed characters, in either case, is enough.
        if (Regex("[\u0103\u0102\u00e2\u00c2\u00ee\u00ce\u0219\u0218\u021b\u021a\u0163]").containsMatchIn(this)) return true
        val low = this.lowercase(Locale.getDefault())
        // The spaces around the first two tokens make them match only as words inside the text, so
        // "si" at the very start or end of a title does not count. The other tokens also match
        // inside longer words.
        val tokens = listOf(" \u0219i ", " si ", "inima", "femei", "iubire", "manele", "rom\u00e2n\u0103", "romana")
        return tokens.any { low.contains(it) }
    }

    /**
     * setPackage limits delivery to receivers in this app. A receiver needs the action string and
     * the "icy_title" extra key used here.
     */
    private fun broadcastMetadata(title: String) {
        val intent = Intent("METADATA_UPDATE_ACTION")
        intent.setPackage(packageName)
        intent.putExtra("icy_title", title)
        sendBroadcast(intent)
    }

    /**
     * Parse the title into artist/song and fetch artwork (iTunes) then update MediaSession + notification.
     */
    suspend fun updateMediaSessionAndNotification(icyTitle: String) {
        // Attempt to split "Artist - Song" pattern
        val parts = icyTitle.split(" - ", limit = 2)
        // limit = 2 splits only at the first spaced dash. "A - B - Live" gives artist "A" and song
        // "B - Live". A title with no dash gives artist = whole title and song = "".
        val artist = parts.getOrNull(0)?.trim().orEmpty()
        val song = parts.getOrNull(1)?.trim().orEmpty()

        // Fetch artwork from iTunes if we have artist and song
        var bitmap: Bitmap? = null
        try {
            if (artist.isNotEmpty() && song.isNotEmpty()) {
                // The artwork lookup runs only when both parts are non-empty. The query joins them
                // with a space, and the encoding turns that space into "+".
                val query = URLEncoder.encode("$artist $song", "UTF-8")
                val url = URL("https://itunes.apple.com/search?term=$query&entity=song&limit=1")
                // The HTTP read blocks. All callers launch this on serviceScope, whose dispatcher
                // is IO.
                val response = url.readText()
                val resultsArray = JSONObject(response).getJSONArray("results")
                if (resultsArray.length() > 0) {
                    // The size token in the returned URL is replaced so the larger image is
                    // requested.
                    val artworkUrl = resultsArray.getJSONObject(0).getString("artworkUrl100")
                        .replace("100x100bb", "600x600bb") // Get higher resolution
                    // A failed image download or decode leaves bitmap null. The outer catch covers
                    // failures in the search request and in JSON parsing.
                    bitmap = try { URL(artworkUrl).openStream().use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                }
            }
        } catch (_: Exception) {
            // ignore network/parse issues -> bitmap stays null
        }

        // Build MediaMetadata for the MediaSession
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist.ifEmpty { null })
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.ifEmpty { icyTitle }) // if no song part, show full title

        // Artwork is attached only when the lookup succeeded, so a failed lookup never adds an art
        // entry.
        bitmap?.let { metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it) }
        // Without a song part the session title is the full ICY text and the artist key is null.
        // For "News" the title is "News" and no artist is shown.
        mediaSession?.setMetadata(metadataBuilder.build())

        // Update playback state to playing so notification shows controls
        val playbackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
            .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        // Every accepted title also sets the session state to PLAYING with an unknown position.
        mediaSession?.setPlaybackState(playbackStateBuilder.build())

        // Update notification on main thread
        withContext(Dispatchers.Main) {
            // Joining the trimmed parts tidies spacing. "A  -  B" is split into "A" and "B", and
            // the text becomes "A - B".
            val shortText = if (artist.isNotEmpty() && song.isNotEmpty()) "$artist - $song" else icyTitle
            // Notifications and startForeground are posted from the main thread, so this block
            // switches there from the IO thread.
            updateNotification(shortText, bitmap)
        }
    }

    // -- Fallback status polling (uses service scope) --

    private fun startStatusPolling() {
        // Cancels any running loop first, so repeated play commands leave only one poller.
        stopStatusPolling()
        // In each round the endpoints are tried in list order. The first one that produces an
        // acceptable new title ends the round through a break.
        statusPollJob = serviceScope.launch {
            while (isActive) {
                for (endpoint in STATUS_ENDPOINTS) {
                    try {
                        // Network failures and empty bodies skip to the next endpoint without
                        // stopping the round.
                        val raw = runCatching { URL(endpoint).readText() }.getOrNull()
                        if (raw.isNullOrEmpty()) continue
                        val trimmed = raw.trim()
                        // A body starting with "{" is parsed as JSON. Anything else goes to the
                        // HTML and plain-text extractor.
                        if (trimmed.startsWith("{")) {
                            // Try JSON parse
                            try {
                                val json = JSONObject(raw)
                                val icestats = json.optJSONObject("icestats")
                                var title: String? = null
                                if (icestats != null) {
                                    // When "source" is an array, optJSONObject returns null and
                                    // the array branch below reads only its first element.
                                    val source = icestats.optJSONObject("source")
                                    if (source != null) {
                                        title = source.optString("title", null)
                                        // Used when "title" is missing or empty. For artist "A"
                                        // and a title "B" it would build "A - B".
                                        if (title.isNullOrEmpty()) {
                                            val artist = source.optString("artist", "")
                                            val song = source.optString("title", "")
                                            if (artist.isNotEmpty() && song.isNotEmpty()) title = "$artist - $song"
                                        }
                                    } else {
                                        val srcArr = icestats.optJSONArray("source")
                                        if (srcArr != null && srcArr.length() > 0) {
                                            val s0 = srcArr.optJSONObject(0)
                                            title = s0?.optString("title", null)
                                        }
                                    }
                                }
                                // Only a non-empty title that differs from the last accepted one
                                // is considered.
                                if (!title.isNullOrEmpty() && title != lastMetadata) {
                                    Log.d(TAG, "Status JSON provided title='$title'")
                                    // A non-Romanian title is accepted only while no title has
                                    // been accepted yet. Otherwise the round ends, and the same
                                    // check runs again on the next round.
                                    if (!title.looksRomanian() && !lastMetadata.isNullOrEmpty()) {
                                        Log.d(TAG, "JSON title is likely not Romanian; keeping existing metadata.")
                                        break
                                    }
                                    lastMetadata = title
                                    broadcastMetadata(title)
                                    // Update session/notification
                                    launch { updateMediaSessionAndNotification(title) }
                                    break
                                }
                            } catch (_: Exception) {
                                // Parse error -> try the next endpoint
                            }
                        } else {
                            // HTML fallback: attempt to extract title heuristics
                            val parsedTitle = extractTitleFromHtmlOr7(raw)
                            if (!parsedTitle.isNullOrEmpty() && parsedTitle != lastMetadata) {
                                Log.d(TAG, "Status endpoint provided title='$parsedTitle'")
                                if (!parsedTitle.looksRomanian() && !lastMetadata.isNullOrEmpty()) {
                                    Log.d(TAG, "HTML/7 title is likely not Romanian; keeping existing metadata.")
                                    break
                                }
                                lastMetadata = parsedTitle
                                broadcastMetadata(parsedTitle)
                                launch { updateMediaSessionAndNotification(parsedTitle) }
                                break
                            }
                        }
                    } catch (t: Throwable) {
                        // ignore and continue trying endpoints
                    }
                } // end for endpoints
                // Waits 15 s between rounds. This suspension point is also where cancellation ends
                // the loop.
                delay(STATUS_POLL_INTERVAL_MS)
            } // end while
        }
    }

    /**
     * Safe to call with no job running. The null assignment lets the next start see that nothing
     * is active.
     */
    private fun stopStatusPolling() {
        statusPollJob?.cancel()
        statusPollJob = null
    }

    /**
     * Tries four extraction methods in order and returns the first hit, or null when none matches
     * or parsing throws.
     */
    private fun extractTitleFromHtmlOr7(raw: String): String? {
        try {
            // Handles text such as "StreamTitle='A - B';", which gives "A - B".
            val idx = raw.indexOf("StreamTitle", 0, ignoreCase = true)
            if (idx >= 0) {
                val after = raw.substring(idx)
                val start = after.indexOf('\'')
                val end = after.indexOf('\'', start + 1)
                if (start >= 0 && end > start) {
                    return after.substring(start + 1, end).trim()
                }
            }

            // Tags are replaced with line breaks and other whitespace is collapsed, so the dash
            // test below sees each text between tags on a line of its own.
            val stripped = raw.replace(Regex("<[^>]*>"), "\n")
            // Runs of spaces and tabs become one space while line breaks are kept, so the match
            // below cannot run across a line.
            val compact = stripped.replace(Regex("[^\\S\\n]+"), " ").trim()
            // This split only tests whether a spaced dash is present anywhere. The parts
            // themselves are not used.
            val parts = compact.split(" - ")
            if (parts.size >= 2) {
                // The match stays on one line and takes no comma before the dash, so
                // "1,1,45,Artist - Song" gives "Artist - Song".
                val regex = Regex("[A-Za-z0-9][^,\\n]* - .*")
                val m = regex.find(compact)
                if (m != null) return m.value.trim()
            }

            // The (?is) flags make the body match case-insensitive and let it span lines.
            val bodyMatch = Regex("(?is)<body[^>]*>(.*?)</body>").find(raw)
            if (bodyMatch != null) {
                val bodyText = bodyMatch.groupValues[1]
                val bodyStripped = bodyText.replace(Regex("<[^>]*>"), "").trim()
                // After the tags are removed, the body text is split at commas and line breaks
                // into trimmed, non-empty tokens.
                val tokens = bodyStripped.split(Regex("[,\\n]")).map { it.trim() }.filter { it.isNotEmpty() }
                for (t in tokens) {
                    if (t.contains(" - ")) return t
                    // The first dash-bearing token wins. Failing that, the first token longer than
                    // 5 characters that has a letter or digit and is not all digits wins. From
                    // "1,1,45,Great Song" the tokens "1", "1" and "45" are skipped and "Great
                    // Song" is returned.
                    if (t.length > 5 && t.any { it.isLetterOrDigit() } && !t.matches(Regex("^\\d+\$"))) return t
                }
            }

            // The last attempt looks for a "current song" label anywhere in the raw text and
            // ignores case.
            val labelMatch = Regex("(?i)current song[:\\s]*(.+)").find(raw)
            if (labelMatch != null) {
                val candidate = labelMatch.groupValues[1].trim()
                // The value is cut at the first line break or tag start after the label.
                return candidate.split(Regex("[\\n<]")).firstOrNull()?.trim()
            }
        } catch (t: Throwable) {
            // ignore parsing errors
        }
        return null
    }

    // -- ICY polling (scoped, cancellable) --

    private fun startIcyPolling() {
        // Cancels any previous loop so only one extra stream connection exists at a time.
        stopIcyPolling()
        icyPollJob = serviceScope.launch {
            while (isActive) {
                var conn: HttpURLConnection? = null
                try {
                    val url = URL(streamUrl)
                    // Each round opens a new connection to the stream, reads up to the first
                    // metadata block and disconnects.
                    conn = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = ICY_CONNECT_TIMEOUT_MS
                        readTimeout = ICY_READ_TIMEOUT_MS
                        instanceFollowRedirects = true
                        setRequestProperty("Icy-MetaData", "1")
                        setRequestProperty("User-Agent", "Mozilla/5.0")
                    }
                    conn.connect()

                    var headerVal: String? = null
                    // Header keys are read by index until a null key ends the list. The name is
                    // compared without regard to case because HTTP header names are
                    // case-insensitive.
                    for (i in 0..1000) {
                        val key = conn.getHeaderFieldKey(i) ?: break
                        if (key.lowercase(Locale.ROOT) == "icy-metaint") {
                            headerVal = conn.getHeaderField(i)
                            break
                        }
                    }
                    if (headerVal.isNullOrEmpty()) {
                        // A direct lookup by name is tried if the index scan did not find the
                        // header.
                        headerVal = conn.getHeaderField("icy-metaint")
                    }

                    if (!headerVal.isNullOrEmpty()) {
                        // A non-numeric header becomes -1, and that case is only logged.
                        val metaInt = headerVal.toIntOrNull() ?: -1
                        if (metaInt > 0) {
                            val input = BufferedInputStream(conn.inputStream)
                            // The ICY format places metaInt audio bytes before each metadata
                            // length byte. These bytes are read and thrown away in chunks of at
                            // most 1024. For 16000 that is 15 full reads and one of 640, if every
                            // read returns a full chunk.
                            var needed = metaInt
                            val skipBuf = ByteArray(1024)
                            while (needed > 0) {
                                val read = input.read(skipBuf, 0, minOf(skipBuf.size, needed))
                                if (read <= 0) break
                                needed -= read
                            }
                            // The length byte counts 16-byte units. A byte of 3 means 48 bytes of
                            // metadata, and 0 means no metadata at this point. End of stream gives
                            // -1, which is also treated as 0.
                            val metaLenByte = input.read()
                            val metaLen = if (metaLenByte > 0) metaLenByte * 16 else 0
                            if (metaLen > 0) {
                                val metaBuf = ByteArray(metaLen)
                                var readTotal = 0
                                // Reads until the block is full or the stream ends, so a short
                                // stream gives a partial block of readTotal bytes.
                                while (readTotal < metaLen) {
                                    val r = input.read(metaBuf, readTotal, metaLen - readTotal)
                                    if (r <= 0) break
                                    readTotal += r
                                }
                                // ISO-8859-1 maps each byte to one character, so decoding cannot
                                // fail on any byte sequence.
                                val metaString = String(metaBuf, 0, readTotal, Charsets.ISO_8859_1)
                                val streamTitle = parseStreamTitleFromMetadata(metaString)
                                // This source applies only the duplicate check and has no Romanian
                                // rule.
                                if (!streamTitle.isNullOrEmpty() && streamTitle != lastMetadata) {
                                    Log.d(TAG, "ICY in-stream title='$streamTitle'")
                                    lastMetadata = streamTitle
                                    broadcastMetadata(streamTitle)
                                    launch { updateMediaSessionAndNotification(streamTitle) }
                                }
                            }
                            input.close()
                        } else {
                            Log.v(TAG, "icy-metaint header not numeric or <=0: $headerVal")
                        }
                    } else {
                        Log.v(TAG, "No icy-metaint header received from stream (server may not support ICY in-stream).")
                    }
                } catch (t: Throwable) {
                    Log.v(TAG, "ICY polling failed: ${t.message}")
                } finally {
                    // Each poll, failed or not, ends by closing the connection and its stream.
                    conn?.disconnect()
                }

                // The next round reconnects after 15 s, so only the first metadata block of each
                // connection is read.
                delay(ICY_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Safe to call with no job running.
     */
    private fun stopIcyPolling() {
        icyPollJob?.cancel()
        icyPollJob = null
    }

    private fun parseStreamTitleFromMetadata(metaString: String): String? {
        try {
            // "StreamTitle='A - B';StreamUrl='';" gives "A - B". The case-insensitive search below
            // handles the key in other letter cases.
            val pattern = Regex("StreamTitle='([^']*)'")
            val m = pattern.find(metaString)
            if (m != null) return m.groupValues[1].trim()
            val idx = metaString.indexOf("StreamTitle=", 0, ignoreCase = true)
            if (idx >= 0) {
                val after = metaString.substring(idx)
                val start = after.indexOf('\'')
                val end = after.indexOf('\'', start + 1)
                if (start >= 0 && end > start) return after.substring(start + 1, end).trim()
            }
        } catch (_: Throwable) {
            // ignore
        }
        return null
    }

    // ---- Playback / notification ----

    private fun startStreaming() {
        // The player was prepared in setupPlayer, so this starts sound without reloading the
        // source.
        player?.playWhenReady = true
        // Uses the last known title, kept across stops, or a placeholder until the first title
        // arrives.
        startForeground(NOTIFICATION_ID, createNotification(lastMetadata ?: "Streaming...", null))

        // Make sure MediaSession playback state reflects playing
        val playbackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
            .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        // The session shows PLAYING at once instead of waiting for the first title update.
        mediaSession?.setPlaybackState(playbackStateBuilder.build())

        // Start pollers
        startStatusPolling()
        // Both pollers are restarted on every play command, so a repeated play replaces the
        // running loops instead of adding new ones.
        startIcyPolling()
    }

    private fun stopStreaming() {
        // Only stops playback. The player is released later, in onDestroy.
        player?.playWhenReady = false
        // Removes the ongoing notification as it leaves the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)

        // Update session state to stopped
        val playbackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1f)
        mediaSession?.setPlaybackState(playbackStateBuilder.build())

        stopStatusPolling()
        stopIcyPolling()
        // Ends the service. onDestroy then cancels serviceScope and releases the player and the
        // session.
        stopSelf()
    }

    /**
     * Request codes 1 and 2 keep the play and stop PendingIntents separate, since their intents
     * differ only in action. FLAG_UPDATE_CURRENT refreshes the extras each time a notification is
     * built.
     */
    private fun createNotification(contentText: String, largeIcon: Bitmap?): Notification {
        val playPendingIntent = PendingIntent.getService(
            this, 1, Intent(this, ForegroundPlaybackService::class.java).apply { action = ACTION_PLAY },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopPendingIntent = PendingIntent.getService(
            this, 2, Intent(this, ForegroundPlaybackService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Index 0 in the compact view is the first added action, Play.
        val mediaStyle = NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)
            .setShowActionsInCompactView(0)

        val builder = androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Lantern Melody Hour")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOnlyAlertOnce(true)
            .setOngoing(true) // make it persistent while playing
            .addAction(
                androidx.core.app.NotificationCompat.Action(
                    android.R.drawable.ic_media_play, "Play", playPendingIntent
                )
            )
            .addAction(
                androidx.core.app.NotificationCompat.Action(
                    android.R.drawable.ic_media_pause, "Stop", stopPendingIntent
                )
            )
            .setStyle(mediaStyle)

        // Prefer provided artwork; otherwise fall back to app drawable
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        } else {
            // With no artwork, the bundled radio image is decoded again on every call.
            val fallback = BitmapFactory.decodeResource(resources, R.drawable.radio_image)
            builder.setLargeIcon(fallback)
        }

        return builder.build()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the visible notification instead of adding another one. Any
     * exception from the repeated startForeground call is ignored.
     */
    fun updateNotification(contentText: String, largeIcon: Bitmap?) {
        val notification = createNotification(contentText, largeIcon)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
        // Keep the service as foreground so the notification remains visible
        try { startForeground(NOTIFICATION_ID, notification) } catch (_: Exception) {}
    }

    /**
     * IMPORTANCE_LOW shows the notification without sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancel all scoped work and release resources
        serviceScope.cancel()
        // Released only after serviceScope.cancel has stopped the pollers and any pending title
        // updates.
        player?.release()
        player = null
        // The session is deactivated before it is released, so it stops receiving media buttons.
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    /**
     * The notification ID is shared by startForeground and notify, so both always update the same
     * notification.
     */
    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "radio_playback_channel"
        /**
         * The action strings here have to match the ones checked in onStartCommand.
         */
        const val ACTION_PLAY = "ACTION_PLAY"
        const val ACTION_STOP = "ACTION_STOP"
        private const val TAG = "PlaybackService"

        /**
         * Status rounds run every 15 s, measured from the end of one round to the start of the
         * next.
         */
        const val STATUS_POLL_INTERVAL_MS = 15_000L

        // ICY polling tuning
        const val ICY_POLL_INTERVAL_MS = 15_000L
        /**
         * The timeouts limit how long a single ICY round can block before it fails and waits for
         * the next one.
         */
        const val ICY_CONNECT_TIMEOUT_MS = 6_000
        const val ICY_READ_TIMEOUT_MS = 8_000

        // Status endpoints to try in order
        val STATUS_ENDPOINTS = listOf(
            "https://status.lantern.example:8062/status-json.xsl",
            "https://status.lantern.example:8062/status.xsl",
            "https://status.lantern.example:8062/7.html"
        )
    }
}
