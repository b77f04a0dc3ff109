package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Shows the given confirmation in a snackbar. */
private suspend fun showDone(snack: SnackbarHostState, done: String) {
    // showSnackbar suspends until the message is dismissed, so callers wait here.
    snack.showSnackbar(done)
}
