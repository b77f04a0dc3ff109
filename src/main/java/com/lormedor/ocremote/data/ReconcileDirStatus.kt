/*
 * Applies each server-reported session status, then resets this directory's unreported known
 * sessions to idle.
 */
package com.lormedor.ocremote.data

internal suspend fun AppState.reconcileDirStatus(dir: String) {
    val st = api.sessionStatus(dir)
    st.forEach { (sid, t) -> setStatus(sid, t, dir) }
    sessions.value.values
        .filter { it.directory == dir && it.id !in st }
        .forEach { setStatus(it.id, "idle", dir) }
}
