package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalServerService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Keeps the key watcher running only while the local server is up.
internal suspend fun collectServerState(app: App, scope: CoroutineScope) {
    LocalServerService.state.collect { st ->
        if (st == LocalServerService.State.Running) {
            // A repeated Running state must not start a second watcher.
            if (KeyRing.watcher?.isActive != true) {
                KeyRing.watcher = app.scope.launch(Dispatchers.IO) { KeyRing.watch(app) }
            }
            // Applies 3 s after Running; any failure is dropped.
            scope.launch(Dispatchers.IO) { delay(3000); runCatching { KeyRing.apply(app) } }
        } else {
            KeyRing.watcher?.cancel(); KeyRing.watcher = null
            // Clears busy under its own lock.
            synchronized(KeyRing.busy) { KeyRing.busy.clear() }
        }
    }
}
