/*
 * Sends a fixed prompt that asks the agent to resume a step cut off by a restart, with the given
 * model and agent, and shows any failure in a snackbar instead of throwing.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ModelRef

class SendContinuePrompt(
    private val st: AppState,
    private val sessionId: String,
    private val dir: String,
    private val model: ModelRef,
    private val agent: String,
    private val snack: SnackbarHostState
) {

    suspend operator fun invoke() {
        try {
            // The text asks for the step to be rerun only if it is still needed.
            st.sendPrompt(
                sessionId,
                dir,
                "The last step was cut off before it finished (OpenCode restarted). Continue the task from where it stopped, and run that step again if it is still needed.",
                model,
                agent
            )
        } catch (e: Throwable) {
            // An exception without a message shows a generic text.
            snack.showSnackbar(e.message ?: "Couldn't send")
        }
    }
}
