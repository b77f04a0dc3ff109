/*
 * Refreshes one directory, discarding any exception the refresh throws.
 */
package com.lormedor.ocremote.data

internal suspend fun AppState.refreshDirSafely(d: String) {
    runCatching { refreshDir(d) }
}
