/*
 * Sets one session's status from its directory's status map, idle if absent.
 */
package com.lormedor.ocremote.data

internal suspend fun AppState.loadSessionStatus(dir: String, id: String) {
    // A failed fetch leaves the status untouched.
    val st = runCatching { api.sessionStatus(dir) }.getOrNull()
    if (st != null) {
        setStatus(id, st[id] ?: "idle", dir)
    }
}
