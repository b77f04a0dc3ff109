/*
 * Sends a permission reply through AppState, turning any failure into a snackbar.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.PermissionReq

suspend fun replyPermission(
    state: AppState,
    req: PermissionReq,
    reply: String,
    snack: SnackbarHostState,
) {
    // On failure, this suspends until the snackbar is dismissed, and a null message shows the
    // fallback text.
    runCatching { state.replyPermission(req, reply) }
        .onFailure { snack.showSnackbar(it.message ?: "Couldn't reply") }
}
