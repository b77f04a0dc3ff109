/*
 * Shows a warning card for a folder that is not isolated and, outside the home folder, offers a
 * button that isolates it. A tap sets isolatingState, then launches runIsolation in the caller's
 * scope. runIsolation calls appState.isolate, sets isolatedState to true on success, shows a
 * snackbar on failure, and always clears isolatingState. The button label and enabled flag both
 * read isolatingState, so they switch while the call runs.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Warning card shown when the folder isn't isolated, with a button to isolate it. */
@Composable
internal fun LazyItemScope.IsolationWarningItem(
    atHome: Boolean,
    scope: CoroutineScope,
    appState: AppState,
    directory: String,
    isolatedState: MutableState<Boolean>,
    isolatingState: MutableState<Boolean>,
    snackbarState: SnackbarHostState,
) {
    run {
        val ex = OC.extra
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = ex.warnBg,
            border = BorderStroke(1.dp, ex.warn.copy(alpha = 0.45f)),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Shield, null, Modifier.size(18.dp), tint = ex.warn)
                    Text(
                        "  Not isolated — AI can reach the whole server",
                        color = ex.warn,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The home folder gets advice to make per-project folders, because isolating the
                // home folder itself is not offered here.
                Text(
                    if (atHome) {
                        "This is the server's home folder. Create a separate folder " +
                            "for each project (Home → New folder) so the AI stays inside it."
                    } else {
                        "This folder isn't a project root, so OpenCode treats the whole server " +
                            "as the workspace. Isolate it and the AI must ask you before touching " +
                            "anything outside."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only non-home folders get the button, which matches the second message text.
                if (!atHome) Button(
                    onClick = remember(scope, appState, directory, isolatedState) {
                        {
                            // This is set before the launch, so the next recomposition disables
                            // the button and a second tap cannot start a parallel isolation.
                            isolatingState.value = true
                            scope.launch {
                                runIsolation(appState, directory, snackbarState, isolatedState, isolatingState)
                            }
                        }
                    },
                    enabled = !isolatingState.value,
                    content = isolateButtonLabel(isolatingState),
                )
            }
        }
    }
}

/** Isolates [directory]; on success the warning goes away, on failure the reason is shown. */
private suspend fun runIsolation(
    appState: AppState,
    directory: String,
    snack: SnackbarHostState,
    isolated: MutableState<Boolean>,
    isolating: MutableState<Boolean>,
) {
    // Success, failure and cancellation all end in finally, so the button is re-enabled in every
    // case.
    try {
        appState.isolate(directory)
        isolated.value = true
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled scope stops here instead of reporting it as a
        // failed isolation. The finally block still resets the flag.
        if (e is kotlinx.coroutines.CancellationException) throw e
        // The fixed text is used when the exception carries no message. showSnackbar suspends
        // until the snackbar is dismissed or times out, and only then does finally clear the flag.
        snack.showSnackbar(e.message ?: "Couldn't isolate this folder")
    } finally {
        isolating.value = false
    }
}

/**
 * isolating.value is read inside the returned composable lambda rather than here, so the label
 * recomposes when the flag changes.
 */
private fun isolateButtonLabel(isolating: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (isolating.value) "Isolating…" else "Isolate")
}
