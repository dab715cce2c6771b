/*
 * Drives the main screen through a Phone, with one job per test: launching, the drawer's links,
 * rating, the toolbar long press, the logo rotation button, back handling and leaving for home.
 * Every test calls launch first, because Phone has no activity until then. Results are read from
 * views, from the intents the app started, and from toasts, dialogs and notifications. Started
 * intents queue up on the application, so each check takes them in the order the taps produced
 * them. The after-hook closes the phone, so a service left running by one test is destroyed before
 * the next test.
 */
package com.app.thechristianking

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, as a user does them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaSessionHost::class])
class MainActivityTest {
    /**
     * JUnit builds a new instance of this class for each test method, so each test gets its own
     * Phone.
     */
    private val phone = Phone()
    /**
     * The web store page. The share text must end with it, and rating falls back to it when no
     * installed app handles the market scheme.
     */
    private val storeLink = "https://play.google.com/store/apps/details?id=com.app.thechristianking"

    @After
    fun close() = phone.close()

    private fun drawerOpen() = phone.view<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)

    /**
     * Pops the oldest activity intent the app started that no earlier call has taken yet.
     */
    private fun started(): Intent = shadowOf(phone.app).nextStartedActivity

    /**
     * Reads the visibility of the nav_facebook item straight from the drawer's menu, whether the
     * drawer is open or not.
     */
    private fun facebookShown() = phone.view<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_facebook).isVisible

    @Test
    fun launcherOpensMainScreen() {
        phone.launch()
        // A fresh launch with nothing played shows the idle texts. The rotation button starts on
        // its stop label, so the logo is already turning at launch.
        assertEquals("Lantern Melody Hour", phone.view<TextView>(R.id.station_name).text.toString())
        assertEquals("Tap to play", phone.view<TextView>(R.id.metadata).text.toString())
        assertEquals("Play", phone.view<ImageView>(R.id.play_stop_button).contentDescription)
        assertEquals(phone.app.getString(R.string.stop_rotation), phone.view<Button>(R.id.rotation_toggle_button).text.toString())
        assertFalse(drawerOpen())
    }

    @Test
    fun drawerItemsOpenTheirPagesAndCloseTheDrawer() {
        phone.launch()
        // Each link item is picked from a freshly opened drawer, so the loop also checks that
        // every pick closes the drawer again.
        val pages = mapOf(
            "nav_facebook" to "https://www.facebook.com/exampleradio",
            "nav_twitter" to "https://x.com/example_radio",
            "nav_instagram" to "https://www.instagram.com/example_radio/",
            "nav_website" to "https://radio-station.example/",
            "nav_privacy_policy" to "https://www.freeprivacypolicy.com/",
        )
        for ((item, url) in pages) {
            phone.tap(R.id.drawer_icon)
            assertTrue(drawerOpen())
            phone.pickDrawerItem(item)
            val page = started()
            // Action and URL are compared as one pair, so a failure shows both.
            assertEquals(Intent.ACTION_VIEW to url, page.action to page.dataString)
            assertFalse(drawerOpen())
        }
        // Share and contact go through a chooser. The started intent wraps the real one in
        // EXTRA_INTENT, and that inner intent is what gets unpacked and checked.
        phone.pickDrawerItem("nav_share")
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(storeLink))
        phone.pickDrawerItem("nav_contact_us")
        val mail = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals(Intent.ACTION_SENDTO to "contact@radio-station.example", mail.action to mail.data!!.schemeSpecificPart)
    }

    @Test
    fun rateOpensTheStoreAppOrElseTheWebPage() {
        phone.launch()
        // On the first pick only the browser is installed, so the app opens the web store page.
        phone.pickDrawerItem("nav_rate")
        assertEquals(storeLink, started().dataString)
        // After an app that claims the market scheme is installed, the second pick opens the
        // market URI instead.
        phone.install("store", phone.filter(Intent.ACTION_VIEW, "market"))
        phone.pickDrawerItem("nav_rate")
        assertEquals("market://details?id=com.app.thechristianking", started().dataString)
    }

    @Test
    fun longPressOnToolbarTogglesFacebookEntryAcrossRestarts() {
        phone.launch()
        // After the first long press hides the item, the relaunch keeps it hidden, so the choice
        // must be stored outside the activity. The second long press shows it again.
        phone.longPressToolbar()
        assertFalse(facebookShown())
        assertEquals("Facebook hidden", ShadowToast.getTextOfLatestToast())
        phone.launch()
        assertFalse(facebookShown())
        phone.longPressToolbar()
        assertTrue(facebookShown())
        assertEquals("Facebook enabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotationButtonFlipsItsTextAndTheTurning() {
        phone.launch()
        phone.tap(R.id.rotation_toggle_button)
        assertEquals("Start rotation" to false, phone.view<Button>(R.id.rotation_toggle_button).text.toString() to phone.logoTurns())
        phone.tap(R.id.rotation_toggle_button)
        assertEquals("Stop rotation" to true, phone.view<Button>(R.id.rotation_toggle_button).text.toString() to phone.logoTurns())
    }

    @Test
    fun backClosesTheDrawerElseOffersExitMinimizeAndQuit() {
        phone.launch()
        // Back with the drawer open only closes the drawer; no dialog appears.
        phone.tap(R.id.drawer_icon)
        phone.back()
        assertFalse(drawerOpen())
        assertNull(phone.dialog())
        // With the drawer closed, back shows the exit dialog. Minimize moves the task back but
        // keeps the activity alive, so the same activity can take back again for Exit.
        phone.back()
        phone.pickDialogButton("Minimize")
        assertTrue(shadowOf(phone.activity).isTaskMovedToBack)
        phone.back()
        phone.pickDialogButton("Exit")
        assertTrue(phone.activity.isFinishing)

        // The app is relaunched and playback started, so Quit can be seen ending the foreground
        // service and removing its notification as well as finishing the activity.
        phone.launch()
        phone.tap(R.id.play_stop_button)
        phone.back()
        phone.pickDialogButton("Quit")
        assertTrue(phone.activity.isFinishing)
        assertNull(phone.notification())
        assertNull(phone.service)
    }

    @Test
    fun leavingWhilePlayingEntersPictureInPicture() {
        phone.launch()
        // Leaving while idle stays out of picture-in-picture. Only after play does going home put
        // the activity into it.
        phone.home()
        assertFalse(phone.activity.isInPictureInPictureMode)
        phone.launch()
        phone.tap(R.id.play_stop_button)
        phone.home()
        assertTrue(phone.activity.isInPictureInPictureMode)
    }
}
