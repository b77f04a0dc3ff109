/*
 * Dismisses a question through AppState; any failure is caught and shown as a snackbar rather than
 * passed to the caller.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.QuestionReq

suspend fun dismissQuestion(
    state: AppState,
    req: QuestionReq,
    snack: SnackbarHostState,
) {
    runCatching { state.dismissQuestion(req) }
        .onFailure { snack.showSnackbar(it.message ?: "Failed") }
}
