/*
 * Reads the "icy_title" string extra from an incoming broadcast, logs it and shows it in a long
 * toast.
 */
package com.app.thechristianking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class MetadataReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent or extra leaves title null, so the log and toast show the text "null".
        val title = intent?.getStringExtra("icy_title")
        Log.d("MetadataReceiver", "Manifest Received meta: $title")
        Toast.makeText(context, "Now playing: $title", Toast.LENGTH_LONG).show()
    }
}
