/*
 * Fetches one session and upserts it into state; a failed fetch leaves state unchanged and yields
 * null.
 */
package com.lormedor.ocremote.data

internal suspend fun loadSessionInto(state: AppState, id: String, dir: String) =
    runCatching { state.api.session(id, dir) }.getOrNull()?.let { state.upsertSession(it) }
