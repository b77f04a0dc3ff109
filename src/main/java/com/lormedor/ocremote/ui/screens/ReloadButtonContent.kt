/*
 * Shows a text button whose click launches ReloadThreadAction in the given scope, reloading the
 * thread for this session and directory.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lormedor.ocremote.data.AppState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReloadButtonContent(private val scope: CoroutineScope, private val st: AppState, private val sessionId: String, private val dir: String) {

    @Composable
    operator fun invoke() {
        // Keyed on all four inputs, so the same lambda is kept across recompositions until one of
        // them changes.
        val onClick = remember<() -> Unit>(scope, st, sessionId, dir) {
            {
                // Launching returns at once, so the click handler does not wait while the reload
                // suspends.
                scope.launch {
                    ReloadThreadAction(st, sessionId, dir).invoke()
                }
            }
        }
        TextButton(onClick = onClick) { }
    }
}
