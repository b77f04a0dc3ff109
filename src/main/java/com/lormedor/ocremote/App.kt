package com.lormedor.ocremote

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.lormedor.ocremote.assist.ToolServer
import com.lormedor.ocremote.cloud.CloudAccount
import com.lormedor.ocremote.cloud.CloudConfig
import com.lormedor.ocremote.cloud.Diag
import com.lormedor.ocremote.cloud.KeyRing
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.cloud.PcTools
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.Archived
import com.lormedor.ocremote.data.Elsewhere
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.HiddenProjects
import com.lormedor.ocremote.data.OpenCodeApi
import com.lormedor.ocremote.data.Pins
import com.lormedor.ocremote.data.ServerStore
import com.lormedor.ocremote.design.ScheduleTools
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.push.Push
import com.lormedor.ocremote.service.LiveService
import com.lormedor.ocremote.service.Notifier
import com.lormedor.ocremote.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide singletons and app lifecycle wiring.
 */
class App : Application() {
    companion object { lateinit var instance: App private set }

    lateinit var store: ServerStore private set
    lateinit var api: OpenCodeApi private set
    lateinit var events: EventStream private set
    lateinit var state: AppState private set
    lateinit var local: LocalRuntime private set
    lateinit var cloud: CloudAccount private set
    lateinit var updater: AppUpdater private set
    /**
     * The SupervisorJob keeps one failing child from cancelling the rest. The scope is never
     * cancelled, so it lives as long as the process.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Text/files shared into the app from other apps. */
    val shared = MutableStateFlow<SharedPayload?>(null)

    /** True while the app is in the foreground. */
    val foreground = MutableStateFlow(false)

    /** A route to open when the app comes up. */
    val openRoute = MutableStateFlow<String?>(null)

    override fun onCreate() {
        super.onCreate()
        Diag.install(this)
        // Diag.install runs before this line and must not read instance yet. Anything that reads
        // instance before this assignment throws.
        instance = this
        store = ServerStore(this)
        // Order matters: the api needs the store, and the event stream needs the api and the
        // scope.
        api = OpenCodeApi(store)
        events = EventStream(api, scope)
        state = AppState(this)
        local = LocalRuntime(this)
        cloud = CloudAccount(this)
        updater = AppUpdater(this)
        // Load the Assistant's memory.
        Memory.load()
        // Phone mode with no PC picked: point at this install and start the engine.
        if (store.phoneMode.value && local.installed && store.computer.value == null) {
            // Only switches to the local engine when the config is not already local, so a local
            // config is left untouched.
            if (!LocalRuntime.isLocalUrl(store.config.value?.url)) store.useLocal()
            LocalServerService.start(this)
        } else {
            val cur = store.config.value
            if (LocalRuntime.isLocalUrl(cur?.url) && local.installed) LocalServerService.start(this)
            else if (store.phoneMode.value && local.installed) LocalServerService.start(this)
        }
        Notifier.createChannels(this)
        // These setup steps are wrapped so a failure in one cannot abort onCreate.
        runCatching { Push.init(this) }   // best-effort push token
        // Run any scheduled actions that are due.
        runCatching { ScheduleTools.load(); ScheduleTools.due() }
        runCatching { KeyRing.start(this) }
        scope.launch { KeyRing.ensureSynced() }
        scope.launch { Memory.ensureSynced() }
        Pins.load(); Archived.load(); HiddenProjects.load()
        // Track the foreground/background state of the whole process.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    foreground.value = true
                    com.lormedor.ocremote.cloud.FileShare.autoSync()
                    // Keep the assistant's memory fresh while the app is in use.
                    Memory.refreshSoon()
                    PcTools.refreshSoon()
                    // Check for a new version at most once an hour.
                    if (System.currentTimeMillis() - updater.lastCheck.value > 60 * 60 * 1000L) {
                        scope.launch { runCatching { updater.check() } }
                    }
                    if (store.config.value != null) events.ensure()
                    ensureLocalServer()
                    // The 4 s delay keeps the key sync out of the way of the rest of the start-up
                    // work.
                    syncKeys(4000)
                    com.lormedor.ocremote.data.ProjectSync.startAuto()
                    com.lormedor.ocremote.cloud.Diag.flushCrash()
                    // Prefetch jobs + departments.
                    scope.launch {
                        // Waits 700 ms so the prefetch starts after the foreground work has been
                        // kicked off.
                        delay(700)
                        com.lormedor.ocremote.jobs.LabsRepo.getJobs()
                        com.lormedor.ocremote.jobs.LabsRepo.getDepartments()
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    foreground.value = false
                    com.lormedor.ocremote.data.ProjectSync.stopAuto()
                    // This phone's data is pushed to the cloud when the app leaves the foreground.
                    scope.launch { runCatching { cloud.sync() } }   // push this phone's data before going to the background
                    // If "run in background" is off, the stream stops.
                    if (!store.backgroundEnabled.value) events.stop()
                }
                else -> {}
            }
        })
        // Feed the event stream into our state layer.
        scope.launch { events.events.collect { state.onEvent(it) } }
        // Turn notices from the state layer into notifications.
        scope.launch { state.notices.collect { Notifier.handle(this@App, it) } }
        // React to server and background-setting changes.
        scope.launch { store.config.collect { updateService() } }
        scope.launch { store.backgroundEnabled.collect { updateService() } }
        scope.launch { PcTools.refreshSoon() }
        // React to cloud login changes: pull synced data on login, clear it on logout.
        scope.launch {
            cloud.user.collect { u ->
                if (u != null) { instance.cloud.sync(); instance.syncKeys(); Memory.ensureSynced() } else instance.cloud.disconnect()
            }
        }
        // React to "share this phone" toggle: register/deactivate on the cloud server.
        scope.launch {
            store.shareThisPhone.collect { share ->
                if (share) instance.cloud.registerShareTerminal() else instance.cloud.deactivateShareTerminal()
            }
        }
        // Reconnect through the new proxy whenever its settings change.
        scope.launch {
            var first = true
            store.proxy.collect {
                // Collecting a StateFlow delivers its current value first. Skipping it keeps
                // startup from restarting a stream that was only just opened.
                if (first) { first = false; return@collect }   // skip the initial value
                events.restart()
                // The refresh runs in a child coroutine, so the collector is free to take the next
                // proxy change.
                launch { runCatching { state.refreshAll() } }
            }
        }
        registerNetworkCallback()
        // Sync this phone's data to the cloud (no-op unless enabled).
        startCloudSync()
        // Check for a new version of the app shortly after launch, then every 6h (no-op unless the cloud is enabled).
        startUpdateChecks()
        // Self-heal a local engine whose server stopped answering.
        startLocalWatchdog()
        Elsewhere.start(this)
        ToolServer.start()
    }

    /** Swap servers: clear the now-stale view, apply the change, restart the local
     * engine if the new target is local, and refresh everything against the NEW server. */
    fun switchServer(change: () -> Unit) {
        // Stale state is cleared before the change, so nothing from the old server is shown
        // against the new one.
        state.clear()
        state.homeDir.value = null
        state.serverVersion.value = null
        change()
        // Only a local target with the engine installed gets the engine started.
        if (LocalRuntime.isLocalUrl(store.config.value?.url) && local.installed) LocalServerService.start(this)
        Elsewhere.moved()
        // Show fresh sessions/projects from the NEW server immediately.
        scope.launch { runCatching { state.refreshAll() } }
    }

    /** One-tap "back to my phone": switch to the in-process local engine. */
    fun backToPhone() = switchServer { store.useLocal() }

    /** We're using our on-device engine (so there's something to self-heal). */
    val usingLocal: Boolean
        get() {
            return local.installed && LocalRuntime.isLocalUrl(store.config.value?.url)
        }

    /** Start the local engine if it should be running but is stopped or crashed. */
    private fun ensureLocalServer() {
        if (!usingLocal) return
        val st = LocalServerService.state.value
        if (st == LocalServerService.State.Stopped || st == LocalServerService.State.Crashed) {
            LocalServerService.start(this)
        }
    }

    /**
     * Watchdog loop: while the app is in the foreground and pointed at the local
     * engine, an event stream that stays down for 10 s gets the engine started,
     * restarted or the stream reconnected, at most once every 30 s.
     */
    private fun startLocalWatchdog() {
        scope.launch {
            val svc = LocalServerService
            var downSince = 0L      // when this "streak" of trouble started
            var lastAction = 0L     // last recovery time
            while (true) {
                delay(3_000)
                val now = System.currentTimeMillis()
                if (foreground.value && usingLocal && events.state.value != EventStream.State.Live) {
                    // A zero means no streak is running. The first failed tick only records the
                    // start time.
                    if (downSince == 0L) { downSince = now; continue }
                    // Action waits until the stream has been seen down for 10 s and the previous
                    // action is at least 30 s old. Ticks are 3 s apart, so the first action comes
                    // about 12 s after the first failed tick. If the stream stays down, later
                    // actions repeat every 30 s, because downSince is not reset after acting.
                    if (now - downSince >= 10_000 && now - lastAction >= 30_000) {
                        when (svc.state.value) {
                            // While the engine is still starting, lastAction is left alone, so the
                            // next tick can act as soon as the engine settles.
                            LocalServerService.State.Starting -> continue
                            LocalServerService.State.Stopped, LocalServerService.State.Crashed -> svc.start(this@App)
                            LocalServerService.State.Running -> {
                                // Engine answers: only the stream needs reconnecting.
                                if (svc.healthy(store.localPassword())) {
                                    events.restart()
                                    runCatching { state.refreshAll() }
                                } else svc.restart(this@App)
                            }
                        }
                        // Stamped after every action, which keeps recoveries at least 30 s apart.
                        lastAction = now
                    }
                } else downSince = 0L
            }
        }
    }

    /** Check for updates shortly after launch and then every 6 h, when the cloud is enabled. */
    private fun startUpdateChecks() {
        if (!CloudConfig.enabled) return
        scope.launch {
            delay(5_000)   // shortly after launch
            while (true) {
                runCatching { updater.check() }
                // 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours.
                delay(6 * 60 * 60 * 1000L)
            }
        }
    }

    /** Pull key changes + re-push local ones, after an optional delay. */
    fun syncKeys(delayMs: Long = 0) { scope.launch { if (delayMs > 0) delay(delayMs); KeyRing.ensureSynced() } }

    /** Keep this phone's data mirrored to the cloud: refresh the account, then sync
     * every 5 minutes while the app is open, the local engine is running, or
     * background running is on. */
    private fun startCloudSync() {
        if (!CloudConfig.enabled) return
        scope.launch {
            cloud.refresh()
            // The first sync comes 20 s after the account refresh, then one every 5 minutes.
            delay(20_000)
            while (true) {
                val engineUp =
                    LocalServerService.state.value == LocalServerService.State.Running
                // When none of these hold, the loop keeps ticking but syncs nothing.
                if (foreground.value || engineUp || store.backgroundEnabled.value) {
                    cloud.sync()
                    syncKeys()
                }
                delay(5 * 60 * 1000L)
            }
        }
    }

    /** Start/stop the foreground service: it runs when a server is configured and
     * "run in background" is on. */
    fun updateService() {
        val configured = store.config.value != null
        val want = configured && store.backgroundEnabled.value
        val intent = Intent(this, LiveService::class.java)
        // Starting a foreground service can throw when the platform refuses it. The failure is
        // swallowed and the service just stays off.
        if (want) runCatching { ContextCompat.startForegroundService(this, intent) }
        else stopService(intent)
    }

    private fun registerNetworkCallback() {
        // Without a ConnectivityManager, no reconnect-on-network callback is registered.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The callback runs off the main thread. Launching into the scope moves the
                    // work onto it.
                    scope.launch { restartEventsIfWanted(this@App) }
                }
            })
        }
    }
}
