package com.lormedor.ocremote.cloud

import kotlinx.coroutines.delay

// Runs a sync after an optional delay; a failed sync is ignored.
private suspend fun requestAfter(delayMs: Long) {
    // A zero or negative delay runs the sync at once.
    if (delayMs > 0) delay(delayMs)
    runCatching { FileShare.sync() }
}
