/*
 * Sends the caller's text as a prompt for one session and directory, and turns any failure into a
 * snackbar message.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ModelRef

class SendPromptAction(
    private val st: AppState,
    private val sessionId: String,
    private val dir: String,
    private val hint: String,
    private val model: ModelRef?,
    private val agent: String,
    private val snack: SnackbarHostState
) {

    suspend operator fun invoke() {
        try {
            st.sendPrompt(sessionId, dir, hint, model, agent)
        } catch (e: Throwable) {
            // showSnackbar suspends, so invoke returns only after the message is dismissed.
            snack.showSnackbar(e.message ?: "Couldn't send")
        }
    }
}
