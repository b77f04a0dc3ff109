package com.lormedor.ocremote.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Syncs every linked project every 90 seconds, after a short start delay; failures are ignored. */
internal suspend fun ProjectSync.runAutoSync(scope: CoroutineScope) {
    delay(5_000)
    while (scope.isActive) {
        // Errors are swallowed so one failed round never stops the loop.
        runCatching { syncAll() }
        delay(90_000)
    }
}
