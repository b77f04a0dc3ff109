/*
 * Runs the on-device server as a foreground service and publishes its lifecycle through the
 * companion's state flows. start and restart send an intent and set Starting. onStartCommand
 * enters the foreground, kills the old process on restart and launches one if none is alive.
 * launch starts a worker thread that writes the agent config, starts the process, polls its health
 * until Running, and copies its output to the log. A shared generation counter lets stop, restart
 * and newer launches silence the reports of any older launch.
 */
package com.lormedor.ocremote.local

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lormedor.ocremote.App
import com.lormedor.ocremote.R
import com.lormedor.ocremote.design.DesignTools
import com.lormedor.ocremote.design.MediaTools
import com.lormedor.ocremote.design.ShareTools
import com.lormedor.ocremote.service.Notifier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Foreground service that runs the on-device OpenCode server (LocalRuntime's start script)
 * with OPENCODE_SERVER_PASSWORD set to the local password, writes its output to
 * [LocalRuntime.serverLog] and reports Running once the server answers its health check.
 */
class LocalServerService : Service() {

    private val app get() = application as App
    @Volatile private var proc: Process? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Entering the foreground comes first because a service started with startForegroundService
     * must call startForeground soon after it starts.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        if (intent?.action == ACTION_RESTART) kill()
        // A null process also counts as not alive, so a repeated start while the server runs does
        // nothing.
        if (proc?.isAlive != true) launch()
        return START_STICKY
    }

    override fun onDestroy() {
        kill()
        super.onDestroy()
    }

    /** Ends the running process; its watcher sees a newer generation and reports nothing. */
    private fun kill() {
        gen.incrementAndGet()
        proc?.let { p -> runCatching { p.destroy(); if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly() } }
        proc = null
    }

    private fun launch() {
        // Each launch takes its own generation. If it gets 5 and stop then raises the counter to
        // 6, every check of gen against 5 fails, so this thread reports nothing.
        val my = gen.incrementAndGet()
        _state.value = State.Starting
        val rt = app.local
        val pw = app.store.localPassword()
        val assistant = app.store.assistantEnabled
        val canva = app.store.canvaEnabled
        thread(name = "local-server") {
            val p = try {
                require(rt.installed) { "OpenCode is not installed on this phone." }
                // The app's own MCP servers go into the guest config before the engine reads it.
                runCatching { rt.applyAssistantConfig(assistant, pw, canva) }
                // Each config step is wrapped on its own, so one failing does not stop the others
                // or the server start.
                runCatching { DesignTools.applyAgentConfig() }
                runCatching { MediaTools.applyAgentConfig() }
                runCatching { ShareTools.applyAgentConfig() }
                rt.command(listOf("/bin/bash", rt.writeStartScript()), mapOf("OPENCODE_SERVER_PASSWORD" to pw)).start()
            } catch (e: Exception) {
                // A failed start is reported only if no newer stop, restart or launch has happened
                // since.
                if (gen.get() == my) down(e.message ?: "The server could not start.")
                return@thread
            }
            // A stop or restart while this one was getting ready: this process is not wanted.
            if (gen.get() != my) { p.destroy(); return@thread }
            proc = p
            thread(name = "local-server-health") {
                // Polls about once a second and stops when the process exits, the generation
                // changes or the state leaves Starting.
                while (p.isAlive && gen.get() == my && _state.value == State.Starting) {
                    if (check(pw)) { if (gen.get() == my) _state.value = State.Running; break }
                    Thread.sleep(1_000)
                }
            }
            // Keeps only the last six output lines; with ten lines, lines five to ten remain and
            // become the crash message.
            val tail = ArrayDeque<String>()
            runCatching {
                rt.serverLog.parentFile?.mkdirs()
                // The log is rewritten on each launch and flushed per line, so it can be read
                // while the server runs.
                rt.serverLog.bufferedWriter().use { log ->
                    p.inputStream.bufferedReader().forEachLine { line ->
                        log.write(line); log.newLine(); log.flush()
                        tail.addLast(line); if (tail.size > 6) tail.removeFirst()
                    }
                }
            }
            // forEachLine returns when the output stream closes; an interrupted wait gives exit
            // code -1.
            val code = runCatching { p.waitFor() }.getOrDefault(-1)
            // The message is capped at 600 chars, and empty output falls back to the exit code.
            if (gen.get() == my) down(tail.joinToString("\n").take(600).ifBlank { "The server stopped (exit $code)." })
        }
    }

    /** The process ended without being asked to: report it and leave the foreground. */
    private fun down(message: String) {
        _lastError.value = message
        _lastDown.value = Down(System.currentTimeMillis(), message)
        _state.value = State.Crashed
        proc = null
        // down runs on a worker thread, so stopSelf is posted to the main thread.
        ContextCompat.getMainExecutor(this).execute { stopSelf() }
    }

    private fun goForeground() {
        val n: Notification = NotificationCompat.Builder(this, Notifier.CH_LIVE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("OpenCode on this phone")
            .setContentText("The server is running")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(Notifier.openSessionIntent(this, null, null, ID))
            .build()
        // Before Android Q no foreground service type is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // A refused foreground start is ignored and the launch still proceeds.
        runCatching { ServiceCompat.startForeground(this, ID, n, type) }
    }

    enum class State { Stopped, Starting, Running, Crashed }

    companion object {
        /** When and why the server last went down on its own. */
        data class Down(val at: Long, val message: String)

        private const val ID = 4095
        private const val ACTION_RESTART = "restart"
        /**
         * Lives in the companion, so it is shared by every service instance and by stop.
         */
        private val gen = AtomicInteger()

        private val _state = MutableStateFlow(State.Stopped)
        val state: StateFlow<State> = _state
        private val _lastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = _lastError
        private val _lastDown = MutableStateFlow<Down?>(null)
        val lastDown: StateFlow<Down?> = _lastDown

        private val http = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()

        fun start(ctx: Context) {
            // Skips only Running and Starting, so restart, which goes straight to send, still
            // works while the server runs.
            if (_state.value == State.Running || _state.value == State.Starting) return
            send(ctx, null)
        }

        fun stop(ctx: Context) {
            // Raising the generation first keeps the dying process's watcher from marking it
            // Crashed.
            gen.incrementAndGet()
            _state.value = State.Stopped
            ctx.stopService(Intent(ctx, LocalServerService::class.java))
        }

        fun restart(ctx: Context) = send(ctx, ACTION_RESTART)

        private fun send(ctx: Context, action: String?) {
            // Starting is set before the intent is sent, so a second start call made right after
            // returns early.
            _state.value = State.Starting
            _lastError.value = null
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, LocalServerService::class.java).setAction(action))
            }.onFailure {
                _lastError.value = it.message ?: "The server could not start."
                _state.value = State.Crashed
            }
        }

        /** True when the local server answers its health check with [password]. */
        suspend fun healthy(password: String): Boolean = withContext(Dispatchers.IO) { check(password) }

        /**
         * Any network or other error counts as unhealthy; the short client timeouts keep each poll
         * brief.
         */
        private fun check(password: String): Boolean = runCatching {
            val req = Request.Builder().url(LocalRuntime.URL + "/global/health")
                .header("Authorization", Credentials.basic("opencode", password)).build()
            http.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
