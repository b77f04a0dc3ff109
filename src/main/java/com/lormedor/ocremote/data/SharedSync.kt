package com.lormedor.ocremote.data

import com.lormedor.ocremote.cloud.ConnectorSync

/**
 * Pulls the shared account state through [ConnectorSync]. Any failure is swallowed.
 */
suspend fun sharedSync() {
    // Errors from the sync are dropped, so callers never see an exception.
    runCatching { ConnectorSync.sync() }
}
