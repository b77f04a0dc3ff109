package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.lormedor.ocremote.data.AppState

// Coroutine body for the Stop action: aborts the session and reports failures.
internal class AbortAction(
    private val state: AppState,
    private val sessionId: String,
    private val dir: String,
    private val snack: SnackbarHostState,
) {
    /**
     * showSnackbar suspends until dismissal. A failure with no message gets the fallback text.
     */
    suspend operator fun invoke() {
        // A failed abort is shown in a snackbar instead of being thrown.
        runCatching { state.abort(sessionId, dir) }
            .onFailure { snack.showSnackbar(it.message ?: "Couldn't stop") }
    }
}
