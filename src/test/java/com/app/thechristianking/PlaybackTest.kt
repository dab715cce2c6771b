/*
 * Plays the station through a Phone whose stubs are configured per test. StubOptions switch the
 * in-stream titles, the status pages and the artwork catalog on or off, and set how long each
 * title lasts. Each test then waits in simulated time, which also passes in real time, for titles
 * to reach the screen, the notification and toasts. Log lines show which source supplied a title.
 * The media session and the logo's Glide request are read by reflection through Phone helpers.
 * phone stays null until start, so close acts only on tests that built one.
 */
package com.app.thechristianking

import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.StubOptions

/** Playing, stopping and what plays, through the service, its broadcast and the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaSessionHost::class])
class PlaybackTest {
    private var phone: Phone? = null
    /**
     * The title the stubs serve first when no playlist is given.
     */
    private val first = "Aurora Vale - Morning Lanterns"

    @After
    fun close() {
        phone?.close()
    }

    private fun start(options: StubOptions) = Phone(options).launch().also { phone = it }

    private fun Phone.nowPlaying() = view<TextView>(R.id.metadata).text.toString()

    /**
     * The notification's body text sits under the standard android.text extra.
     */
    private fun Phone.notificationText() = notification()?.extras?.getCharSequence("android.text")?.toString()

    /** The colour at the top middle of the notification's large icon. */
    private fun Phone.largeIconColour() = notification()!!.getLargeIcon().bitmap.let { it.getPixel(it.width / 2, it.height / 8) }

    /**
     * Reads the service's private session; it fails when no service runs.
     */
    private fun Phone.session() = ForegroundPlaybackService::class.java.getDeclaredField("mediaSession")
        .apply { isAccessible = true }.get(service!!.get()) as MediaSessionCompat

    /**
     * Searches every log line of the test run, so a match from earlier in the test counts.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    /** The title in the newest log line that starts with [prefix], such as "Selected metadata title=". */
    private fun loggedTitle(prefix: String) = ShadowLog.getLogs().lastOrNull { it.msg.startsWith(prefix) }?.msg?.substringAfter("=")?.trim('\'')

    /** Waits for [title] on the screen and in the notification. */
    private fun Phone.shows(title: String) = waitFor(15_000) { nowPlaying() == title && notificationText() == title }

    @Test
    fun playAndStopFromTheScreen() {
        // With in-stream titles and status pages off, no title can arrive, so the screen stays on
        // Playing and the notification on Streaming...
        val phone = start(StubOptions(icy = false, status = false))
        phone.tap(R.id.play_stop_button)
        val notification = phone.notification()!!
        assertEquals("Lantern Melody Hour", notification.extras.getString("android.title"))
        assertEquals("Streaming...", phone.notificationText())
        assertEquals(listOf("Play", "Stop"), notification.actions.map { it.title })
        val session = phone.session().controller
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        // The callback is registered after play, so state records only what comes next: the stop.
        var state: Int? = null
        session.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(playback: PlaybackStateCompat?) { state = playback?.state }
        })
        assertEquals("Stop" to "Playing", phone.view<View>(R.id.play_stop_button).contentDescription to phone.nowPlaying())
        assertTrue(phone.logoTurns())

        phone.tap(R.id.play_stop_button)
        // Stopping removes the notification, ends the service and puts the logo back upright on
        // the station image.
        assertNull(phone.notification())
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state)
        assertNull(phone.service)
        assertEquals("Play" to "Tap to play", phone.view<View>(R.id.play_stop_button).contentDescription to phone.nowPlaying())
        assertEquals(0f, phone.view<View>(R.id.logo_or_album).rotation)
        assertEquals(R.drawable.radio_image, phone.logoSource()!!.first)
    }

    @Test
    fun mediaButtonsAndNotificationActionsPlayAndStop() {
        val phone = start(StubOptions(icy = false, status = false))
        // The play key starts playback with no tap on the screen, through the app's media button
        // receiver.
        phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, phone.session().controller.playbackState.state)
        phone.tapNotificationAction("Stop")
        assertNull(phone.service)
        phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
        // Tapping Play while already playing leaves the notification in place; the stop key then
        // removes it.
        phone.tapNotificationAction("Play")
        assertNotNull(phone.notification())
        phone.mediaButton(KeyEvent.KEYCODE_MEDIA_STOP)
        assertNull(phone.notification())
    }

    @Test
    fun inStreamIcyTitleReachesScreenNotificationAndToast() {
        // A 600 s period keeps the first title for the whole test.
        val phone = start(StubOptions(status = false, periodSeconds = 600))
        // While the clock stands still the player renders no metadata: the title comes from the poller.
        phone.view<View>(R.id.play_stop_button).performClick()
        assertTrue(phone.waitFor(10_000, clockMoves = false) { logged("ICY in-stream title='$first'") })
        assertTrue(phone.shows(first))
        assertEquals("Now playing: $first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playerMetadataFollowsTheStream() {
        // A 3 s period makes titles change well within the waits below.
        val phone = start(StubOptions(status = false, periodSeconds = 3))
        phone.tap(R.id.play_stop_button)
        // The ICY poller reads one block every 15 s: only the player's metadata is selected sooner.
        assertTrue(phone.waitFor(14_000) { loggedTitle("Selected metadata title=") != null })
        // Titles keep changing every 3 s, so the screen is compared with the newest selected
        // title, read again on each check.
        assertTrue(phone.waitFor(2_000) { phone.nowPlaying() == loggedTitle("Selected metadata title=") })
        // No player error may be logged at any point in the run.
        assertFalse(ShadowLog.getLogs().any { it.msg.startsWith("Player error") })
    }

    @Test
    fun statusJsonTitleIsShownAndANonRomanianOneDoesNotReplaceIt() {
        // Three titles of 10 s each: the next status poll, 15 s on, always finds another one.
        val playlist = File.createTempFile("playlist", ".txt")
        playlist.writeText("$first\nQuiet Harbors - Slow Tide\nAmber Fields - Open Road\n")
        val phone = start(StubOptions(icy = false, playlist = playlist, periodSeconds = 10))
        phone.tap(R.id.play_stop_button)
        // The first status poll supplies a title. The next poll, within 17 s, finds a title with
        // no Romanian signs and must leave the shown one in place.
        assertTrue(phone.waitFor(10_000) { loggedTitle("Status JSON provided title=") != null })
        val shown = loggedTitle("Status JSON provided title=")!!
        assertTrue(phone.shows(shown))
        assertTrue(phone.waitFor(17_000) { logged("JSON title is likely not Romanian; keeping existing metadata.") })
        assertEquals(shown, phone.nowPlaying())
    }

    @Test
    fun statusJsonWithSeveralMountsGivesTheFirstMountsTitle() {
        // A second mount is served alongside the first, and the first mount's title must win.
        val phone = start(StubOptions(icy = false, secondMount = "talk", periodSeconds = 600))
        phone.tap(R.id.play_stop_button)
        assertTrue(phone.shows(first))
        assertTrue(logged("Status JSON provided title='$first'"))
    }

    @Test
    fun statusPageTitleIsShownWithoutTheJsonPage() {
        // Without the JSON page, only the status page is left, and it is parsed as text.
        val phone = start(StubOptions(icy = false, statusJson = false, periodSeconds = 600))
        phone.tap(R.id.play_stop_button)
        assertTrue(phone.shows(first))
        assertTrue(logged("Status endpoint provided title='$first'"))
    }

    @Test
    fun artworkFillsTheLogoAndTheNotificationIcon() {
        val phone = start(StubOptions(status = false, periodSeconds = 600))
        phone.tap(R.id.play_stop_button)
        assertTrue(phone.shows(first))
        // The artwork URL expected as Glide's model once the first title is shown.
        val art = "https://itunes.apple.com/image/art/sunrise.png/600x600bb.png"
        assertTrue(phone.waitFor(5_000) { phone.logoSource() == art to true })
        // The large icon is recognised by its colour. The ARGB value goes through toInt because
        // getPixel returns a signed Int.
        assertTrue(phone.waitFor(5_000) { phone.largeIconColour() == 0xFFF9A825.toInt() })
    }

    @Test
    fun leavingTheScreenDuringAnArtworkLookupDoesNotCrash() {
        // Crashes on background threads would not fail the test by themselves, so a default
        // handler collects them.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val phone = start(StubOptions(icy = false, status = false))
            // Sending a title straight to the app's receiver, without playing, starts a lookup for
            // that title.
            phone.app.sendBroadcast(Intent("METADATA_UPDATE_ACTION").setPackage(phone.app.packageName).putExtra("icy_title", first))
            shadowOf(Looper.getMainLooper()).idle()
            // The relaunch destroys the activity while that lookup may still run; two seconds let
            // it finish.
            phone.launch()
            phone.pass(2_000)
        } finally {
            // The earlier handler is restored even if the block throws, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun withoutArtworkTheStationImageShows() {
        // With catalog null no artwork is found, so the station image stays and the icon keeps the
        // station's colour.
        val phone = start(StubOptions(status = false, periodSeconds = 600, catalog = null))
        phone.tap(R.id.play_stop_button)
        assertTrue(phone.shows(first))
        assertTrue(phone.waitFor(5_000) { phone.logoSource() == R.drawable.radio_image to true })
        assertEquals(0xFF1565C0.toInt(), phone.largeIconColour())
    }

    @Test
    fun emptyTitleBringsBackPlayingAndTheStationImage() {
        val phone = start(StubOptions(status = false, periodSeconds = 600))
        phone.tap(R.id.play_stop_button)
        assertTrue(phone.shows(first))
        // An empty title sent through the receiver clears the title that is shown.
        phone.app.sendBroadcast(Intent("METADATA_UPDATE_ACTION").setPackage(phone.app.packageName).putExtra("icy_title", ""))
        phone.pass(400)
        assertEquals("Playing", phone.nowPlaying())
        assertEquals(R.drawable.radio_image, phone.logoSource()!!.first)
    }
}
