/*
 * Launches one coroutine per directory in this scope, each refreshing it without waiting.
 */
package com.lormedor.ocremote.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchRefreshes(state: AppState, dirs: List<String>) {
    dirs.forEach { d -> launch { state.refreshDirSafely(d) } }
}
