/*
 * Runs the single-screen radio player. The play/stop button drives a playback service through
 * intents, and a broadcast receiver takes stream titles back to update the marquee text and the
 * artwork. A new "Artist - Song" title starts an iTunes search on the IO scope, and Glide loads
 * the result into the shared logo view. Empty titles, stops and failed lookups all fall back to
 * the station image. isPlaying, lastMetadata and isLogoRotating are the state that the receiver,
 * the play button and the rotation toggle read and write on the main thread, and a drawer offers
 * links, sharing, rating and email.
 */
package com.app.thechristianking

import android.animation.ObjectAnimator
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView

import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Acts as its own drawer listener, so menu taps arrive in onNavigationItemSelected below.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var stationName: TextView
    /**
     * Shows either the station image or fetched cover art and is also the rotation animator's
     * target, so a newly loaded image keeps whatever angle the view has.
     */
    lateinit var logoOrAlbum: ImageView
    private lateinit var metadata: TextView
    private lateinit var playStopButton: ImageView
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var rootView: FrameLayout
    private lateinit var rotationToggleButton: Button
    /**
     * Kept so it can be cancelled: startLogoRotation replaces it, and stopLogoRotation cancels it
     * and resets the angle.
     */
    private var rotateAnimator: ObjectAnimator? = null
    /**
     * Tracks what this screen last asked the service to do, not confirmed playback; it picks the
     * text and icon shown by the receiver and the button.
     */
    private var isPlaying = false
    /**
     * The user's spin preference, separate from whether the animator runs; startLogoRotation does
     * nothing while it is false.
     */
    private var isLogoRotating = true

    /**
     * Last raw title received, used to skip repeated broadcasts of the same title; null means no
     * title, and then setPlayButtonState shows "Playing".
     */
    private var lastMetadata: String? = null
    // Artwork lookups run here. A newer title or a stop cancels the running one, and onDestroy
    // cancels the scope, so no lookup reaches Glide after the activity is gone.
    private val artworkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var metadataReceiver: BroadcastReceiver

    /**
     * Preference file and key for the Facebook menu entry; the default of true shows the entry
     * until it is toggled off.
     */
    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val PREF_SHOW_FACEBOOK = "show_facebook"
        private const val DEFAULT_SHOW_FACEBOOK = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the forced light mode is in place when the activity is
        // created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the system bars; the two insets listeners below pad the
        // views back out of them where needed.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        initializeViews()
        setupListeners()
        // Starts with the stopped look and "Tap to play", matching isPlaying's initial false.
        setPlayButtonState(false)
        updateRotationButtonUI()

        metadataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra and an empty string both take the reset branch below.
                val icyTitle = intent?.getStringExtra("icy_title")
                runOnUiThread {
                    if (!icyTitle.isNullOrEmpty()) {
                        if (icyTitle != lastMetadata) {
                            lastMetadata = icyTitle
                            // With limit 2 only the first " - " splits: "A - B - C" gives artist
                            // "A" and song "B - C", while "News" gives one part and an empty song.
                            val split = icyTitle.split(" - ", limit = 2)
                            val artist = split.getOrNull(0)?.trim() ?: ""
                            val song = split.getOrNull(1)?.trim() ?: ""
                            // When either part is empty, as for "News" or "Artist - ", the raw
                            // title is shown and no artwork search runs.
                            val artistSong = if (artist.isNotEmpty() && song.isNotEmpty()) "$artist - $song" else icyTitle
                            updateMetadata(artistSong)
                            if (isPlaying) setPlayButtonState(true)
                            if (artist.isNotEmpty() && song.isNotEmpty()) {
                                fetchAndShowAlbumArt(artist, song)
                            }
                        }
                    } else {
                        // With no title there is nothing to match, so any pending lookup is
                        // cancelled and the station image returns; clearing lastMetadata lets the
                        // same title be shown again when it comes back.
                        lastMetadata = null
                        artworkScope.coroutineContext.cancelChildren()
                        if (isPlaying) {
                            updateMetadata("Playing")
                        } else {
                            updateMetadata("Tap to play")
                        }
                        Glide.with(this@MainActivity)
                            .load(R.drawable.radio_image)
                            .into(logoOrAlbum)
                    }
                }
            }
        }
        val filter = IntentFilter("METADATA_UPDATE_ACTION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must say whether it is exported; not exported means
            // only broadcasts from this app reach it.
            registerReceiver(metadataReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(metadataReceiver, filter)
        }

        // --- Edge-to-edge and insets handling ---
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top padding stays 0 so the content sits under the status bar; returning the insets
            // unconsumed lets the children still see them.
            v.setPaddingRelative(systemBarsInsets.left, 0, systemBarsInsets.right, systemBarsInsets.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Adds only the side insets and keeps the drawer's own top and bottom padding.
            v.setPaddingRelative(systemBarsInsets.left, v.paddingTop, systemBarsInsets.right, v.paddingBottom)
            insets
        }
    }

    /**
     * Loads the first iTunes search hit's artwork, or the station image when there is no hit or
     * anything fails. For artist "A B" and song "C&D" the term "A B C&D" encodes to A+B+C%26D.
     * Cancelling the children first means only the newest title's lookup is left running.
     */
    private fun fetchAndShowAlbumArt(artist: String, song: String) {
        val searchTerm = "$artist $song"
        val encoded = URLEncoder.encode(searchTerm, "UTF-8")
        val itunesUrl = "https://itunes.apple.com/search?term=$encoded&entity=song&limit=1"
        artworkScope.coroutineContext.cancelChildren()
        artworkScope.launch {
            try {
                // Blocking network read, run on Dispatchers.IO; HTTP, JSON and missing-field
                // errors all land in the catch below.
                val response = URL(itunesUrl).readText()
                val json = JSONObject(response)
                val resultsArray = json.getJSONArray("results")
                if (resultsArray.length() > 0) {
                    val firstResult = resultsArray.getJSONObject(0)
                    val artworkUrl = firstResult.getString("artworkUrl100")
                    // Upgrade to 600x600 artwork for better quality
                    val hiResUrl = artworkUrl.replace("100x100bb", "600x600bb")
                    // Glide and the view are touched only on the main thread. If the artwork URL
                    // lacks the 100x100bb segment, replace leaves it unchanged and the 100px image
                    // loads.
                    withContext(Dispatchers.Main) {
                        Glide.with(this@MainActivity)
                            .load(hiResUrl)
                            .placeholder(R.drawable.radio_image)
                            .into(logoOrAlbum)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Glide.with(this@MainActivity)
                            .load(R.drawable.radio_image)
                            .into(logoOrAlbum)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Glide.with(this@MainActivity)
                        .load(R.drawable.radio_image)
                        .into(logoOrAlbum)
                }
            }
        }
    }

    /**
     * Must run after setContentView: every lookup reads the inflated layout, and setupListeners
     * and setPlayButtonState use these fields.
     */
    private fun initializeViews() {
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        stationName = findViewById(R.id.station_name)
        logoOrAlbum = findViewById(R.id.logo_or_album)
        metadata = findViewById(R.id.metadata)
        playStopButton = findViewById(R.id.play_stop_button)
        volumeSeekBar = findViewById(R.id.volume_seekbar)
        rootView = findViewById(R.id.root_view)
        rotationToggleButton = findViewById(R.id.rotation_toggle_button)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        navigationView.setNavigationItemSelectedListener(this)
        // Applied once at startup; later changes go through toggleFacebookVisibility.
        applyShowFacebookOnly()

        // Long-pressing the toolbar toggles the Facebook entry in the nav menu
        toolbar.setOnLongClickListener {
            toggleFacebookVisibility()
            true
        }

        findViewById<ImageView>(R.id.drawer_icon).setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun applyShowFacebookOnly() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Stores the default when the key is missing, so later reads and the toggle work from a
        // saved value.
        if (!prefs.contains(PREF_SHOW_FACEBOOK)) {
            prefs.edit().putBoolean(PREF_SHOW_FACEBOOK, DEFAULT_SHOW_FACEBOOK).apply()
        }
        val showFacebook = prefs.getBoolean(PREF_SHOW_FACEBOOK, DEFAULT_SHOW_FACEBOOK)
        navigationView.menu.findItem(R.id.nav_facebook)?.isVisible = showFacebook
        // The other two social entries are set visible every time; only Facebook follows the
        // preference.
        navigationView.menu.findItem(R.id.nav_twitter)?.isVisible = true
        navigationView.menu.findItem(R.id.nav_instagram)?.isVisible = true
    }

    private fun toggleFacebookVisibility() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val showFacebook = prefs.getBoolean(PREF_SHOW_FACEBOOK, DEFAULT_SHOW_FACEBOOK)
        // Flips the stored value, so the first long press with the default of true hides the
        // entry.
        val newValue = !showFacebook
        prefs.edit().putBoolean(PREF_SHOW_FACEBOOK, newValue).apply()
        navigationView.menu.findItem(R.id.nav_facebook)?.isVisible = newValue
        showToast(if (newValue) "Facebook enabled" else "Facebook hidden")
    }

    private fun setupListeners() {
        playStopButton.setOnClickListener { togglePlayStop() }
        volumeSeekBar.visibility = View.VISIBLE
        rotationToggleButton.setOnClickListener {
            isLogoRotating = !isLogoRotating
            updateRotationButtonUI()
            // The toggle starts the animator even when nothing is playing; startLogoRotation
            // checks only the preference.
            if (isLogoRotating) startLogoRotation() else stopLogoRotation()
        }
    }

    private fun updateRotationButtonUI() {
        if (isLogoRotating) {
            rotationToggleButton.text = getString(R.string.stop_rotation)
        } else {
            rotationToggleButton.text = getString(R.string.start_rotation)
        }
        rotationToggleButton.backgroundTintList = ContextCompat.getColorStateList(this, R.color.brand_red)
    }

    /**
     * The parameter shadows the isPlaying field, so this changes only the icon, the description
     * and the text, never the stored state.
     */
    private fun setPlayButtonState(isPlaying: Boolean) {
        playStopButton.setImageResource(if (isPlaying) R.drawable.ic_stop else R.drawable.ic_play)
        playStopButton.contentDescription = if (isPlaying) "Stop" else "Play"
        if (isPlaying) {
            updateMetadata(lastMetadata?.takeIf { it.isNotEmpty() } ?: "Playing")
        } else {
            updateMetadata("Tap to play")
        }
    }

    /**
     * On stop, the title is cleared and the pending lookup is cancelled before the station image
     * is loaded. A later start then shows "Playing" until a new title arrives.
     */
    private fun togglePlayStop() {
        if (isPlaying) {
            stopForegroundPlayback()
            isPlaying = false
            setPlayButtonState(false)
            lastMetadata = null
            artworkScope.coroutineContext.cancelChildren()
            stopLogoRotation()
            Glide.with(this).load(R.drawable.radio_image).into(logoOrAlbum)
        } else {
            startForegroundPlayback()
            isPlaying = true
            setPlayButtonState(true)
            startLogoRotation()
            // A remembered title may already have its artwork on screen, so only a start without a
            // title resets to the station image.
            if (lastMetadata == null) {
                Glide.with(this).load(R.drawable.radio_image).into(logoOrAlbum)
            }
        }
    }

    private fun startForegroundPlayback() {
        val serviceIntent = Intent(this, ForegroundPlaybackService::class.java)
        serviceIntent.action = ForegroundPlaybackService.ACTION_PLAY
        // The platform requires a service started this way to call startForeground soon after it
        // starts.
        startForegroundService(serviceIntent)
    }

    private fun stopForegroundPlayback() {
        val serviceIntent = Intent(this, ForegroundPlaybackService::class.java)
        serviceIntent.action = ForegroundPlaybackService.ACTION_STOP
        // Stop goes through plain startService with ACTION_STOP, so the running service receives
        // it as a new command.
        startService(serviceIntent)
    }

    private fun startLogoRotation() {
        if (!isLogoRotating) return
        rotateAnimator?.cancel()
        // One turn every 8000 ms, which is 45 degrees per second at constant speed, repeating
        // without end. The previous animator is cancelled first so two never drive the view's
        // rotation at once.
        rotateAnimator = ObjectAnimator.ofFloat(logoOrAlbum, View.ROTATION, 0f, 360f).apply {
            duration = 8000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun stopLogoRotation() {
        rotateAnimator?.cancel()
        // Cancel leaves the view at its current angle, so the angle is reset to upright.
        logoOrAlbum.rotation = 0f
    }

    private fun updateMetadata(text: String) {
        metadata.text = text
        // A TextView runs a marquee only while selected, so this lets long titles scroll when the
        // view is set to marquee.
        metadata.isSelected = true
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // --- NavigationView callbacks ---
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Items not listed here do nothing, but the drawer still closes.
        when (item.itemId) {
            R.id.nav_facebook -> openLink("https://www.facebook.com/exampleradio")
            R.id.nav_twitter -> openLink("https://x.com/example_radio")
            R.id.nav_instagram -> openLink("https://www.instagram.com/example_radio/")
            R.id.nav_website -> openLink("https://radio-station.example/")
            R.id.nav_privacy_policy -> openLink("https://www.freeprivacypolicy.com/")
            R.id.nav_share -> shareApp()
            R.id.nav_rate -> rateApp()
            R.id.nav_contact_us -> contactUs()
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        // Returning true marks the item as handled, so the drawer shows it as selected.
        return true
    }

    private fun openLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun shareApp() {
        val appPackageName = packageName
        val shareText = "Check out this awesome radio app!\n\nDownload now:\nhttps://play.google.com/store/apps/details?id=$appPackageName"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        startActivity(Intent.createChooser(intent, null))
    }

    private fun rateApp() {
        val appPackageName = packageName
        try {
            // The market scheme needs a store app; if none handles it, the web page opens in a
            // browser instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun contactUs() {
        // A mailto Uri with ACTION_SENDTO limits the chooser to apps that send email.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@radio-station.example", null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us")
        startActivity(Intent.createChooser(emailIntent, "Send email..."))
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only asks about leaving when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            showExitDialog()
        }
    }

    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Exit App")
        builder.setMessage("Do you want to exit, minimize (background), or quit (stop playback & exit) the app?")
        // Exit finishes the activity but sends no stop, so playback keeps going; Quit sends the
        // stop first.
        builder.setPositiveButton("Exit") { _, _ -> finish() }
        // Minimize keeps the task and this activity alive behind other apps.
        builder.setNegativeButton("Minimize") { _, _ -> moveTaskToBack(true) }
        builder.setNeutralButton("Quit") { _, _ ->
            stopForegroundPlayback()
            finish()
        }
        builder.show()
    }

    // Picture-in-Picture support
    private fun enterPiPMode() {
        val params = PictureInPictureParams.Builder()
            .build()
        // Default parameters leave the window's shape to the system.
        enterPictureInPictureMode(params)
    }

    // Enter PiP if user leaves the app and music is playing
    override fun onUserLeaveHint() {
        // Called when the user leaves the app, for example with Home; the small window opens only
        // while playback is on.
        if (isPlaying) {
            enterPiPMode()
        }
    }

    override fun onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored so that destruction continues.
        try { unregisterReceiver(metadataReceiver) } catch (e: IllegalArgumentException) {}
        artworkScope.cancel()
        super.onDestroy()
    }
}
