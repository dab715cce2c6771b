/*
 * Runs as a command. main checks the action words, stores the arguments in a system property and
 * runs this class as a JUnit test, because Robolectric sets up the app only inside its runner. run
 * reads the property back, builds a Phone from the options and launches. It prints a report after
 * the launch and after each action. Reports print only the app's log lines that are new since the
 * previous report, and they drain the queued started activities, so each appears once. The exit
 * code is 2 for unknown actions, 1 for a failed run and 0 otherwise.
 */
package com.app.thechristianking

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.StubOptions

/**
 * The start command: runs the app under Robolectric as a phone would, with the stand-ins of
 * stubs/, does the user's actions given on the command line and prints what the screen and the
 * system show after each one. Arguments starting with -- are stand-in options (see StubOptions).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaSessionHost::class])
class StartApp {
    /**
     * How many app log lines earlier reports printed; the log grows over the whole run.
     */
    private var logsShown = 0

    @Test
    fun run() {
        // Splitting on spaces means an argument cannot contain a space. For example, button:Sign
        // in arrives as button:Sign and in.
        val args = System.getProperty("start.args").split(" ").filter { it.isNotEmpty() }
        // use closes the phone, destroying any service, even if an action throws.
        Phone(StubOptions.parse(args.filter { it.startsWith("--") })).use { phone ->
            phone.launch()
            report(phone, "launch")
            for (action in args.filterNot { it.startsWith("--") }) {
                // An action without a colon gets an empty value. For example, wait:5 gives name
                // wait and value 5.
                val (name, value) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                // play and stop are the same tap, which toggles. Names not listed here do nothing,
                // since main has already rejected them.
                when (name) {
                    "play", "stop" -> phone.tap(R.id.play_stop_button)
                    "wait" -> phone.pass(value.toLong() * 1000)
                    "drawer" -> phone.tap(R.id.drawer_icon)
                    "item" -> phone.pickDrawerItem(value)
                    "longpress" -> phone.longPressToolbar()
                    "rotate" -> phone.tap(R.id.rotation_toggle_button)
                    "back" -> phone.back()
                    "button" -> phone.pickDialogButton(value)
                    "home" -> phone.home()
                    "media" -> phone.mediaButton(MEDIA_KEYS.getValue(value))
                    "notify" -> phone.tapNotificationAction(value)
                }
                report(phone, action)
            }
        }
    }

    private fun report(phone: Phone, action: String) {
        val activity = phone.activity
        println("== after $action")
        println("screen: station '${phone.view<TextView>(R.id.station_name).text}', now playing '${phone.view<TextView>(R.id.metadata).text}', " +
            "button '${phone.view<android.view.View>(R.id.play_stop_button).contentDescription}', " +
            "rotation button '${phone.view<Button>(R.id.rotation_toggle_button).text}', logo turns: ${phone.logoTurns()}")
        val drawerOpen = phone.view<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)
        // A null source means Glide never loaded the logo, so the image from the layout shows. The
        // model is compared with the drawable id to print a readable name.
        val logo = phone.logoSource()?.let { (model, loaded) ->
            (if (model == R.drawable.radio_image) "radio_image" else model.toString()) + if (loaded) "" else " (not loaded)"
        } ?: "radio_image (layout)"
        println("drawer open: $drawerOpen; logo: $logo")
        println("notification: " + (phone.notification()?.let {
            "'${it.extras.getString("android.title")}' / '${it.extras.getCharSequence("android.text")}', actions ${it.actions.map { a -> a.title }}"
        } ?: "none"))
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        // Drains every queued start, so the next report shows only new ones.
        while (true) {
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            println("activity started: ${describe(started)}" +
                (started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { " choosing from ${describe(it)}" } ?: ""))
        }
        phone.dialog()?.takeIf { it.isShowing }?.let { dialog ->
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            val buttons = phone.dialogButtons(dialog).map { it.text }
            println("dialog: '$title' '$message' buttons $buttons")
        }
        println("picture-in-picture: ${activity.isInPictureInPictureMode}; task moved back: ${shadowOf(activity).isTaskMovedToBack}; " +
            "activity finishing: ${activity.isFinishing}")
        // Only the service's and the receiver's tags are printed, and logsShown counts within this
        // filtered list.
        val logs = ShadowLog.getLogs().filter { it.tag in APP_TAGS }
        logs.drop(logsShown).forEach { println("log ${it.tag}: ${it.msg}") }
        logsShown = logs.size
    }

    private fun describe(intent: Intent) =
        "${intent.action} data=${intent.data} type=${intent.type} extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}"

    companion object {
        private val APP_TAGS = setOf("PlaybackService", "MetadataReceiver")
        private val MEDIA_KEYS = mapOf(
            "play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE, "stop" to KeyEvent.KEYCODE_MEDIA_STOP
        )
        /**
         * These are usage words and also the list of accepted plain actions. Only names listed
         * here without a colon pass the final check, so the entries with a colon serve as help
         * text.
         */
        private val ACTIONS = listOf("play", "stop", "wait:SECONDS", "drawer", "item:ID_NAME", "longpress", "rotate",
            "back", "button:LABEL", "home", "media:play|pause|stop", "notify:Play|Stop")

        @JvmStatic
        fun main(args: Array<String>) {
            // An argument is unknown unless its value fits: wait needs a whole number, item and
            // button need any text, media needs a MEDIA_KEYS name, notify needs Play or Stop, and
            // the rest take no colon. For example, wait:1.5 fails toLongOrNull.
            val unknown = args.filterNot { it.startsWith("--") }.filterNot { arg ->
                val (name, value) = arg.split(":", limit = 2).let { it[0] to it.getOrNull(1) }
                when (name) {
                    "wait" -> value?.toLongOrNull() != null
                    "item", "button" -> !value.isNullOrEmpty()
                    "media" -> value in MEDIA_KEYS
                    "notify" -> value == "Play" || value == "Stop"
                    else -> value == null && name in ACTIONS
                }
            }
            if (unknown.isNotEmpty()) {
                println("unknown action: ${unknown.joinToString(" ")}\nactions: ${ACTIONS.joinToString(" ")}")
                exitProcess(2)
            }
            // The arguments go through a property because JUnitCore passes no arguments to the
            // test.
            System.setProperty("start.args", args.joinToString(" "))
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
