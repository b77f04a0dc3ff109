/*
 * Wraps SendContinuePrompt so a caller outside a coroutine can fire it: invoking launches the
 * suspending send in the given scope and returns at once.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ModelRef

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ContinuePromptAction(
    private val scope: CoroutineScope,
    private val st: AppState,
    private val sessionId: String,
    private val dir: String,
    private val model: ModelRef,
    private val agent: String,
    private val snack: SnackbarHostState
) {

    operator fun invoke() {
        // SendContinuePrompt catches its own send failures and shows them in the snackbar, so they
        // do not reach this scope.
        scope.launch {
            SendContinuePrompt(st, sessionId, dir, model, agent, snack).invoke()
        }
    }
}
