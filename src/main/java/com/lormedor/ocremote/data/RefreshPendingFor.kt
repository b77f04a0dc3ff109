/*
 * Forwards to refreshPending for the given directory, adding nothing else.
 */
package com.lormedor.ocremote.data

internal suspend fun AppState.refreshPendingFor(dir: String) {
    refreshPending(dir)
}
