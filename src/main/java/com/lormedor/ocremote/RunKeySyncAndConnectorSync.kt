package com.lormedor.ocremote

import com.lormedor.ocremote.cloud.ConnectorSync
import com.lormedor.ocremote.cloud.Diag
import com.lormedor.ocremote.cloud.KeyRing
import com.lormedor.ocremote.cloud.KeySync

import java.io.IOException

import kotlinx.coroutines.delay

/**
 * Best-effort maintenance after an optional delay: key sync, key ring sync and connector sync.
 * Key and connector sync failures are reported separately by area; I/O errors are silent.
 */
suspend fun runKeySyncAndConnectorSync(delayMs: Long) {
    // A zero or negative delay runs the syncs immediately.
    if (delayMs > 0) delay(delayMs)
    // Each sync has its own runCatching, so a failure in one still lets the later syncs run.
    runCatching { KeySync.sync() }
        .onFailure { e -> if (e !is IOException) Diag.report("key-sync", "Key sync failed on the phone", "${e.javaClass.simpleName}: ${e.message.orEmpty()}") }

    // Key ring failures are ignored.
    runCatching { KeyRing.sync() }

    runCatching { ConnectorSync.sync() }
        .onFailure { e -> if (e !is IOException) Diag.report("connector-sync", "Connector sync failed on the phone", "${e.javaClass.simpleName}: ${e.message.orEmpty()}") }
}
