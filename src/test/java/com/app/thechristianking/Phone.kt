/*
 * Wraps a Robolectric run of MainActivity in the actions a user and the host system take. Every
 * action ends with settle, which calls pass. pass works in twenty-millisecond steps: each step
 * sleeps in real time so background threads can progress, moves the main looper's clock, draws a
 * frame, and then runs any service the app asked to start. The activity controller is replaced on
 * each launch. The service controller survives launches until the service stops itself or close
 * destroys it. launch must come before any view or activity accessor, because controller is
 * late-initialised.
 */
package com.app.thechristianking

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.request.Request
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.StubOptions
import stubs.Stubs

/**
 * A phone around the app under Robolectric, with the stand-ins of stubs/ running: a browser and an
 * email app but no store app. It does the user's actions, and the host's part that Robolectric
 * lacks: it creates, starts and destroys the service that the app asks for, and draws frames.
 */
class Phone(options: StubOptions = StubOptions()) : AutoCloseable {
    val stubs = Stubs(options)
    val app = RuntimeEnvironment.getApplication()!!
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Always reads the current controller, so after a relaunch callers see the new activity.
     */
    val activity: MainActivity get() = controller.get()
    /**
     * Null while no service runs. runServices sets it on the first start request and clears it
     * when the service stops itself.
     */
    var service: ServiceController<ForegroundPlaybackService>? = null
    /**
     * Counts across all start commands, so each onStartCommand gets a fresh start id, as the
     * system gives.
     */
    private var startId = 0
    /**
     * One bitmap is reused for every frame. It is created at the decor's size on the first draw
     * and never resized afterwards.
     */
    private var frame: Bitmap? = null

    init {
        // Frames come as the clock moves, as on a phone: else one idle runs an animation to its end.
        ShadowChoreographer.setPaused(true)
        // Makes startActivity fail when no installed activity resolves the intent. That is why the
        // browser, email and chooser apps are registered below.
        shadowOf(app).checkActivities(true)
        install("browser", filter(Intent.ACTION_VIEW, "http", "https"))
        install("email", filter(Intent.ACTION_SENDTO, "mailto"))
        install("chooser", filter(Intent.ACTION_CHOOSER))
    }

    fun install(name: String, vararg filters: IntentFilter) {
        // Each name gets its own package and activity. Installing the same name again reuses that
        // component and only adds filters.
        val component = ComponentName("example.$name", "example.$name.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        filters.forEach { shadowOf(app.packageManager).addIntentFilterForActivity(component, it) }
    }

    fun filter(action: String, vararg schemes: String) =
        IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); schemes.forEach(::addDataScheme) }

    /** Opens the activity that the manifest names as launcher. */
    fun launch() = apply {
        // A relaunch first tears down the old activity, so anything kept across launches must live
        // outside it. The service controller is kept.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        settle()
    }

    /**
     * Time passes as on a phone: background work runs, the main looper's clock moves and frames are
     * drawn. With [clockMoves] false only the main looper's due work runs, so the player stands still.
     */
    fun pass(millis: Long, clockMoves: Boolean = true) {
        // Only whole 20 ms steps run: pass(50) runs two steps (40 ms), and anything under 20 runs
        // none.
        repeat((millis / 20).toInt()) {
            // The real sleep lets background threads make progress between clock steps.
            Thread.sleep(20)
            val looper = shadowOf(Looper.getMainLooper())
            if (clockMoves) {
                looper.idleFor(Duration.ofMillis(20))
                draw()
            } else {
                // idle runs only tasks already due without moving the clock, so delayed posts and
                // animations wait.
                looper.idle()
            }
            // Services run after the looper, so a start the main thread just requested is
            // delivered in the same step.
            runServices()
        }
    }

    /** Waits up to [millis] for [done]. */
    fun waitFor(millis: Long, clockMoves: Boolean = true, done: () -> Boolean): Boolean {
        // done is checked before each 100 ms pass and once more at the end. For example,
        // waitFor(250) runs two passes and checks three times over 200 ms.
        repeat((millis / 100).toInt()) { if (done()) return true; pass(100, clockMoves) }
        return done()
    }

    /**
     * 400 ms is twenty steps, which is enough for posted work, a service start and a few frames.
     */
    private fun settle() = pass(400)

    /** The screen draws a frame, which moves scrolling views such as the drawer. */
    private fun draw() {
        // Before the first launch there is no window to draw.
        val decor = if (::controller.isInitialized) activity.window.decorView else return
        // A decor with zero size, before layout, is skipped.
        if (decor.width > 0 && decor.height > 0) decor.draw(Canvas(frame ?: Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { frame = it }))
    }

    private fun runServices() {
        while (true) {
            // Drains every start request queued since the last step, in order.
            val intent = shadowOf(app).nextStartedService ?: break
            // The first request creates the service with its intent. Later requests reuse the
            // running instance, since a started service is created only once.
            val running = service ?: Robolectric.buildService(ForegroundPlaybackService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
        // A service that called stopSelf is destroyed and forgotten, so the next start request
        // builds a new one; this is how tests see service become null.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * The click runs synchronously, and settle then lets posted work and the service catch up.
     */
    fun tap(id: Int) = view<View>(id).performClick().also { settle() }

    fun longPressToolbar() = view<View>(R.id.toolbar).performLongClick().also { settle() }

    fun pickDrawerItem(name: String) {
        // Items are named by their resource id name and looked up at run time; 0 means no such id
        // exists.
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        require(id != 0) { "no drawer item $name" }
        // Runs the item's action directly through the menu, so the drawer does not need to be
        // open.
        view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        settle()
    }

    /** Back goes to a shown dialog, else to the activity. */
    fun back() {
        // A dialog counts only while it is showing. A dismissed dialog stays the latest one, but
        // back then goes to the activity.
        dialog()?.takeIf { it.isShowing }?.onBackPressed() ?: activity.onBackPressed()
        settle()
    }

    /**
     * The newest dialog shown in this run, which may already be dismissed. Anything other than an
     * AppCompat AlertDialog gives null.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    fun dialogButtons(dialog: AlertDialog) =
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).mapNotNull { dialog.getButton(it) }

    fun pickDialogButton(label: String) {
        val dialog = dialog()?.takeIf { it.isShowing } ?: error("no dialog is shown")
        // Labels must match the shown text exactly.
        val button = dialogButtons(dialog).firstOrNull { it.text.toString() == label } ?: error("no button $label")
        button.performClick()
        settle()
    }

    /** The user leaves the app for the home screen. */
    fun home() {
        // The user-leave hint comes before the pause, as when home is pressed; that is the point
        // where an activity may enter picture-in-picture.
        controller.userLeaving().pause()
        settle()
    }

    /** A headset button: the system hands it to the app's media button receiver. */
    fun mediaButton(keyCode: Int) {
        // The broadcast is limited to the app's package so that only its receiver gets it.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
        settle()
    }

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ForegroundPlaybackService.NOTIFICATION_ID)

    fun tapNotificationAction(title: String) {
        val action = notification()?.actions?.firstOrNull { it.title == title } ?: error("no notification action $title")
        // Sends the action's PendingIntent, as a tap in the shade would.
        action.actionIntent.send()
        settle()
    }

    /**
     * Reads the private rotateAnimator field by reflection. A null or stopped animator counts as
     * not turning.
     */
    fun logoTurns() = (MainActivity::class.java.getDeclaredField("rotateAnimator").apply { isAccessible = true }
        .get(activity) as android.animation.ObjectAnimator?)?.isRunning == true

    /** What Glide last put into the logo: its model (a URL, or a drawable id) and whether it loaded. */
    fun logoSource(): Pair<Any?, Boolean>? {
        // Glide keeps its current request in this tag on the view. No tag means Glide never loaded
        // into the logo, so null is returned.
        val request = view<ImageView>(R.id.logo_or_album).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request
            ?: return null
        val model = request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
        return model to request.isComplete
    }

    override fun close() {
        // Any running service is destroyed before the stubs stop.
        service?.destroy()
        stubs.close()
    }
}
