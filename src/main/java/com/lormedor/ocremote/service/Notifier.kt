/*
 * Registers the app's notification channels and turns each Notice event into a system notification
 * whose tap reopens MainActivity on the related session. handle is the entry point: a Resolved
 * notice cancels the matching notification, while every other notice must pass a user setting, a
 * foreground check and a permission check before it is built. Notification ids come from the
 * hashCode of a request id or a session id, so a later event with the same key replaces the
 * earlier notification. Permission notifications also carry Allow, Always and Deny actions that
 * are broadcast to ActionReceiver.
 */
package com.lormedor.ocremote.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lormedor.ocremote.App
import com.lormedor.ocremote.MainActivity
import com.lormedor.ocremote.R
import com.lormedor.ocremote.data.Notice

/**
 * Channels and event → notification mapping.
 */
object Notifier {
    /**
     * These ids are the channels passed to NotificationCompat.Builder. Android keeps each
     * channel's user settings under its id, so renaming an id creates a fresh channel instead of
     * changing the old one.
     */
    const val CH_LIVE = "live"            // background connection (silent, min importance)
    const val CH_ATTENTION = "attention"  // permissions & questions (high importance)
    const val CH_DONE = "done"            // finished / errors (default)

    /**
     * On an existing id, Android updates only the name and description, never the importance, so
     * calling this again is harmless. If the service is unavailable, no channels are created.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CH_LIVE, "Background connection", NotificationManager.IMPORTANCE_MIN).apply {
            description = "Keeps the link to your server open"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(CH_ATTENTION, "Needs your input", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Permission requests and questions from the agent"
        })
        nm.createNotificationChannel(NotificationChannel(CH_DONE, "Task finished", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "When the agent finishes or fails"
        })
    }

    /**
     * Android only asks for POST_NOTIFICATIONS at runtime from API 33 on, so older versions always
     * return true.
     */
    fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** A PendingIntent that opens the app and (optionally) lands on a particular session. */
    fun openSessionIntent(ctx: Context, sessionId: String?, dir: String?, requestCode: Int): PendingIntent {
        // With SINGLE_TOP, an already visible MainActivity gets the intent as a new intent rather
        // than being stacked a second time.
        val i = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (sessionId != null) putExtra(EXTRA_SESSION, sessionId)
            if (dir != null) putExtra(EXTRA_DIR, dir)
        }
        // UPDATE_CURRENT swaps the extras into any existing PendingIntent with the same request
        // code. Extras do not count toward intent matching, so each notification needs its own
        // request code to keep its session.
        return PendingIntent.getActivity(ctx, requestCode, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * reply is one of once, always or reject, as passed by handle. The request id, session,
     * directory and legacy flag identify which request the broadcast answers.
     */
    private fun permissionAction(ctx: Context, n: Notice.Permission, reply: String, code: Int): PendingIntent {
        val i = Intent(ctx, ActionReceiver::class.java).apply {
            action = "com.lormedor.ocremote.PERMISSION_REPLY"
            putExtra("id", n.req.id)
            putExtra("sid", n.req.sessionId)
            putExtra("dir", n.directory)
            putExtra("legacy", n.req.legacy)
            putExtra("reply", reply)
        }
        return PendingIntent.getBroadcast(ctx, code, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun handle(app: App, n: Notice) {
        val nm = NotificationManagerCompat.from(app)
        // This runs before the gates below, so a resolved request is dismissed even when
        // notifications are off or the app is open. It matches the id hash used by the Permission
        // and Question branches.
        if (n is Notice.Resolved) { nm.cancel(n.requestId.hashCode()); return }
        if (!app.store.notifyEnabled.value) return
        // No notification is posted while the app is in the foreground.
        if (app.foreground.value) return
        if (!canPost(app) && Build.VERSION.SDK_INT >= 33) return

        when (n) {
            is Notice.Permission -> {
                // The content intent and the three actions get separate request codes. For
                // example, an id hash of 100 gives 100 to the content, 101 to Allow, 102 to Always
                // and 103 to Deny.
                val code = n.req.id.hashCode()
                // The detail is used if present. Otherwise the patterns are joined, so [a, b]
                // becomes "a, b", and when that is blank the request kind is used.
                val body = n.req.detail ?: n.req.patterns.joinToString(", ").ifBlank { n.req.kind }
                val notif = NotificationCompat.Builder(app, CH_ATTENTION)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Permission needed · ${n.title}")
                    .setContentText("${n.req.title}: $body")
                    .setStyle(NotificationCompat.BigTextStyle().bigText("${n.req.title}\n$body"))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(openSessionIntent(app, n.req.sessionId, n.directory, code))
                    .addAction(0, "Allow", permissionAction(app, n, "once", code + 1))
                    .addAction(0, "Always", permissionAction(app, n, "always", code + 2))
                    .addAction(0, "Deny", permissionAction(app, n, "reject", code + 3))
                    .build()
                nm.notify(code, notif)
            }
            is Notice.Question -> {
                val code = n.req.id.hashCode()
                // Only the first item's question is shown. An empty list falls back to generic
                // text.
                val q = n.req.items.firstOrNull()?.question ?: "The agent has a question"
                val notif = NotificationCompat.Builder(app, CH_ATTENTION)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Question · ${n.title}")
                    .setContentText(q)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(q))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(openSessionIntent(app, n.req.sessionId, n.directory, code))
                    .build()
                nm.notify(code, notif)
            }
            is Notice.Finished -> {
                // Finished and Failed share the session-id key, so an error replaces a "done"
                // notification for the same session and the other way round.
                val code = n.sessionId.hashCode()
                val notif = NotificationCompat.Builder(app, CH_DONE)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Done · ${n.title}")
                    .setContentText("The agent finished. Tap to review.")
                    .setAutoCancel(true)
                    .setContentIntent(openSessionIntent(app, n.sessionId, n.directory, code))
                    .build()
                nm.notify(code, notif)
            }
            is Notice.Failed -> {
                val code = n.sessionId.hashCode()
                val notif = NotificationCompat.Builder(app, CH_DONE)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Error · ${n.title}")
                    .setContentText(n.message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(n.message))
                    .setAutoCancel(true)
                    .setContentIntent(openSessionIntent(app, n.sessionId, n.directory, code))
                    .build()
                nm.notify(code, notif)
            }
            is Notice.Resolved -> Unit
        }
    }

    /**
     * openSessionIntent stores the session id and directory under these keys, so whatever reads
     * the intent must use the same strings.
     */
    const val EXTRA_SESSION = "sessionId"
    const val EXTRA_DIR = "directory"
}
