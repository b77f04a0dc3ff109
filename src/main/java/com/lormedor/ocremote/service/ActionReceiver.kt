/*
 * Checks a permission-reply broadcast and sends the chosen reply through the app state on the
 * app-wide scope. It then removes the notification whose id is the permission id's hash code and
 * finishes the pending broadcast.
 */
package com.lormedor.ocremote.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

/**
 * Handles the reply actions of a permission notification.
 *
 * Uses [goAsync] so the broadcast stays pending until the reply has been sent.
 */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PERMISSION) return
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val sid = intent.getStringExtra(EXTRA_SESSION) ?: return
        val dir = intent.getStringExtra(EXTRA_DIR).orEmpty()
        val legacy = intent.getBooleanExtra(EXTRA_LEGACY, false)
        // A missing reply falls back to "once" and a missing directory becomes an empty string,
        // while a missing id or session drops the broadcast.
        val reply = intent.getStringExtra(EXTRA_REPLY) ?: "once"

        val app = context.applicationContext as App
        val pending = goAsync()
        app.scope.launch {
            try {
                app.state.replyPermission(id, sid, dir, legacy, reply)
            } finally {
                // These steps sit in finally, so the notification is cleared and the broadcast
                // finished even when the reply throws.
                NotificationManagerCompat.from(context).cancel(id.hashCode())
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_PERMISSION = "com.lormedor.ocremote.PERMISSION_REPLY"
        const val EXTRA_ID = "id"
        const val EXTRA_SESSION = "sid"
        const val EXTRA_DIR = "dir"
        const val EXTRA_LEGACY = "legacy"
        const val EXTRA_REPLY = "reply"
    }
}
