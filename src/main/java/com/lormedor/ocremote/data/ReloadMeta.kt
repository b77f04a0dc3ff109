/*
 * Delegates directly to state.loadMeta for the directory, adding no error handling or defaults.
 */
package com.lormedor.ocremote.data

internal suspend fun reloadMeta(state: AppState, dir: String) = state.loadMeta(dir)
