/*
 * Keeps the event stream alive in the foreground while a server is configured and background mode
 * is on. The ongoing notification's text comes from combining the stream state with the
 * per-session statuses, counting those marked busy or retry. onCreate enters the foreground and
 * starts that collector. Each onStartCommand rechecks the settings and then either stops or
 * ensures the stream.
 */
package com.lormedor.ocremote.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.lormedor.ocremote.App
import com.lormedor.ocremote.R
import com.lormedor.ocremote.data.EventStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the event stream running in the background
 * and shows the connection state in an ongoing notification.
 */
class LiveService : Service() {

    private val app get() = application as App
    /**
     * Lives as long as the service and is cancelled in onDestroy, which ends the collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        goForeground(build("Connecting…"))

        scope.launch {
            combine(app.events.state, app.state.statuses) { st, statuses ->
                st to statuses.values.count { it == "busy" || it == "retry" }
            }.collect { (st, busy) ->
                val text = when (st) {
                    // For example, Live with statuses {a: busy, b: retry, c: idle} counts 2 and
                    // shows "Connected · 2 working".
                    EventStream.State.Live ->
                        if (busy > 0) "Connected · $busy working" else "Connected · idle"
                    EventStream.State.Connecting -> "Connecting…"
                    EventStream.State.Retrying -> "Reconnecting…"
                    EventStream.State.Offline -> "Offline"
                }
                // A failed post is ignored so the collector keeps running.
                runCatching {
                    NotificationManagerCompat.from(this@LiveService)
                        .notify(ID, build(text))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only keep running while a server is configured and background mode is on.
        if (app.store.config.value == null || !app.store.backgroundEnabled.value) {
            stopSelf()
            return START_NOT_STICKY
        }
        goForeground(build("Connecting…"))
        app.events.ensure()
        // START_STICKY lets the system restart the service, and that restart passes through this
        // settings check again.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun goForeground(n: Notification) {
        // Below Android Q no foreground type is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else 0
        // If the platform refuses the foreground start, stop the service
        // instead of crashing.
        runCatching {
            ServiceCompat.startForeground(
                this, ID, n, type,
            )
        }.onFailure { stopSelf() }
    }

    private fun build(text: String): Notification {
        // Falls back to "OpenCode" when no server is configured.
        val title = app.store.config.value?.host ?: "OpenCode"
        return NotificationCompat
            .Builder(this, "live")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(Notifier.openSessionIntent(this, null, null, ID))
            .build()
    }

    companion object {
        /**
         * Both goForeground and the status updates use this id, so each update replaces the same
         * notification.
         */
        private const val ID = 4096
    }
}
