/*
 * Submits question answers through AppState and shows a snackbar when that throws.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.QuestionReq

suspend fun sendAnswer(
    state: AppState,
    req: QuestionReq,
    answers: List<List<String>>,
    snack: SnackbarHostState,
) {
    // Errors from answerQuestion are not rethrown, and a null message shows the fallback text.
    runCatching { state.answerQuestion(req, answers) }
        .onFailure { snack.showSnackbar(it.message ?: "Couldn't send answer") }
}
