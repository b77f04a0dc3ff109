/*
 * Runs the pending refresh for a directory, returning a Result so failures never propagate.
 */
package com.lormedor.ocremote.data

internal suspend fun refreshPendingQuietly(state: AppState, dir: String) =
    runCatching { state.refreshPending(dir) }
