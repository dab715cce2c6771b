/*
 * Replaces the media session manager so that sessions the app creates get working controllers
 * under Robolectric. createSession returns an ISession proxy whose only real answer is a
 * controller proxy. The controller turns each call into the matching call on the session's own
 * CallbackStub, adding this process's pid and uid where the system would add the caller's. Both
 * proxies come from one helper, which answers asBinder itself and returns zero values for
 * primitive results that are left unanswered.
 */
package com.app.thechristianking

import android.content.Intent
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Bundle
import android.os.Process
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager

/**
 * The host's media session service, which Robolectric leaves empty: a session's controller calls
 * (transport controls, media buttons) reach that session's callback, as the system routes them.
 */
@Implements(MediaSessionManager::class)
class MediaSessionHost : ShadowMediaSessionManager() {

    @Implementation
    protected fun createSession(callback: MediaSession.CallbackStub, tag: String, info: Bundle?): ISession {
        // sendMediaButton is handled separately. Its arguments are the package and the KeyEvent,
        // and the callback expects the event wrapped in a media-button intent; true is returned.
        val controller = proxy(ISessionController::class.java) { method, args ->
            if (method.name == "sendMediaButton") {
                val button = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args!![1] as android.os.Parcelable)
                callback.onMediaButtonFromController(args[0] as String, Process.myPid(), Process.myUid(), button)
                true
            } else {
                // x(package, args...) arrives as the callback's onX(package, pid, uid, args...).
                val name = "on" + method.name.replaceFirstChar { it.uppercase() }
                // Drops the package so that rest holds only the call's own arguments. For a call
                // x(package) with nothing else, rest is empty and the target must be onX with
                // three parameters.
                val rest = args.orEmpty().drop(1).toTypedArray()
                // The match uses only name and parameter count. Calls with no matching callback
                // method, or whose first argument is not a package string, are dropped and return
                // null.
                val target = callback.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == rest.size + 3 }
                if (target != null && args?.firstOrNull() is String) {
                    target.invoke(callback, args[0], Process.myPid(), Process.myUid(), *rest)
                }
                null
            }
        }
        // Every session call other than getController falls through to proxy's default values.
        return proxy(ISession::class.java) { method, _ -> if (method.name == "getController") controller else null }
    }

    /**
     * Each proxy owns one Binder, so asBinder returns the same object on every call.
     */
    private fun <T> proxy(type: Class<T>, handle: (Method, Array<Any?>?) -> Any?): T {
        val binder = Binder()
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val result = if (method.name == "asBinder") binder else handle(method, args)
            // A null result for a primitive return type would fail when unboxed, so boolean, int
            // and long returns get false or zero instead.
            result ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        })
    }
}
