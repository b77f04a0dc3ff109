/*
 * Renders the two maintenance rows of the local screen and runs the OpenCode update they start.
 * The update button sets the shared busy value to "update" and opens the log before launching
 * updateOpenCode on the caller's scope, which clears busy when it finishes. While busy is
 * non-null, both buttons are disabled. Remove only raises confirmRemove, leaving the deletion to
 * whatever observes that flag.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The maintenance actions inside the local screen (update and remove from this phone). */
@Composable
internal fun LocalScreenActions(
    scheme: ColorScheme,
    scope: CoroutineScope,
    server: State<LocalServerService.State>,
    context: Context,
    runtime: LocalRuntime,
    busy: MutableState<String?>,
    showLog: MutableState<Boolean>,
    snack: SnackbarHostState,
    confirmRemove: MutableState<Boolean>,
) {
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Update OpenCode", style = MaterialTheme.typography.bodyLarge)
                Text("Safe update: the current version stays if anything fails", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Busy is set synchronously, before the coroutine starts, so both buttons disable on
            // the next recomposition and a second tap cannot launch a parallel update.
            TextButton(
                onClick = {
                    busy.value = "update"
                    showLog.value = true
                    scope.launch { updateOpenCode(context, runtime, snack, server, busy) }
                },
                enabled = busy.value == null,
            ) {
                UpdateButtonText(busy)
            }
        }
        HorizontalDivider(color = scheme.outlineVariant)
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Remove from this phone", style = MaterialTheme.typography.bodyLarge)
                Text("Deletes Ubuntu, OpenCode and all projects stored on the phone", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // This only asks for confirmation; nothing is deleted here.
            TextButton(onClick = { confirmRemove.value = true }, enabled = busy.value == null) {
                RemoveButtonText(scheme)
            }
        }
    }
}

/**
 * Installs the latest OpenCode in the phone's Ubuntu; the running server is restarted on the new
 * version. A failed update keeps the current version.
 */
internal suspend fun updateOpenCode(
    context: Context,
    runtime: LocalRuntime,
    snack: SnackbarHostState,
    server: State<LocalServerService.State>,
    busy: MutableState<String?>,
) {
    try {
        // A guest that can't run (no PRoot) fails the update like any other failure.
        val ok = runCatching { runtime.updateOpenCode() }.getOrDefault(false)
        // The server restarts only after a successful update, and only if it was already running.
        // A stopped server stays stopped, and a failed update leaves the running one untouched.
        if (ok && server.value == LocalServerService.State.Running) {
            LocalServerService.stop(context)
            LocalServerService.start(context)
        }
        // showSnackbar suspends until the message is dismissed, so busy stays set, and the buttons
        // stay disabled, until then.
        snack.showSnackbar(if (ok) "OpenCode updated" else "Update failed — the current version stays")
    } finally {
        // Clearing busy in finally re-enables the buttons even if the coroutine is cancelled or
        // the snackbar call throws.
        busy.value = null
    }
}

@Composable
internal fun UpdateButtonText(busy: State<String?>) {
    // Only the "update" value switches the label; any other busy value keeps "Update" while the
    // button is disabled.
    Text(if (busy.value == "update") "Updating…" else "Update")
}

@Composable
internal fun RemoveButtonText(scheme: ColorScheme) {
    // The error colour marks the destructive action.
    Text("Remove", color = scheme.error)
}
