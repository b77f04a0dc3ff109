package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.data.AppState

/** Coroutine body that fetches older history for the session. */
internal class LoadOlderAction(
    private val state: AppState,
    private val sessionId: String,
    private val dir: String,
) {
    /**
     * Suspends until loadOlder finishes; any exception it throws reaches the launching scope.
     */
    suspend operator fun invoke() = state.loadOlder(sessionId, dir)
}
