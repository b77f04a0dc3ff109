/*
 * Shows the app-wide update prompt, driven entirely by the updater's flows. It reads the dialog
 * flag, the available update and the download state, and draws nothing unless an update exists and
 * the flag is set. The confirm button starts download-and-install in a coroutine tied to this
 * composition. Dismissal clears the shared flag, whether by tapping outside or by "Later". It is
 * blocked while a download runs and never offered for a mandatory update.
 */
package com.lormedor.ocremote.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

/**
 * Global host for the "update available" dialog. Renders it while the updater
 * has an available update and its dialog flag is set.
 * All state lives in [AppUpdater]; this is pure UI.
 */
@Composable
fun UpdateDialogHost() {
    // Each flow is collected only while the lifecycle is at least started, and any change triggers
    // recomposition.
    val up = App.instance.updater
    val show by up.showDialog.collectAsStateWithLifecycle()
    val info by up.available.collectAsStateWithLifecycle()
    val st by up.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both early returns happen before AlertDialog is called, so a null update or a false flag
    // leaves nothing on screen.
    val u = info ?: return
    if (!show) return
    // This is non-null only in the Downloading state, and it locks both buttons and outside
    // dismissal for that span.
    val downloading = st as? UpdateState.Downloading

    AlertDialog(
        onDismissRequest = {
            if (!u.mandatory && downloading == null) up.showDialog.value = false
        },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text("Update available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // For example, 5,242,880 bytes gives 5,242,880 / 1,048,576 = 5.0, shown as " 5.0
                // MB.". A size of zero or less drops the size suffix entirely. format uses the
                // default locale, so the decimal mark may be a comma.
                val size = if (u.size > 0) {
                    val mb = "%.1f".format(u.size / (1024.0 * 1024.0))
                    " $mb MB."
                } else ""
                Text(
                    "Version ${u.versionName} is ready (you have ${up.currentName}).$size",
                    style = MaterialTheme.typography.bodyMedium
                )

                if (u.notes.isNotBlank()) {
                    // Caps long release notes at 220dp and lets them scroll, so the buttons stay
                    // reachable.
                    Column(
                        Modifier
                            .heightIn(max = 220.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(
                            u.notes,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                if (downloading != null) {
                    // The progress value is treated as a fraction of one. The label multiplies it
                    // by 100 and truncates, so 0.374 shows as 37%.
                    LinearProgressIndicator(
                        progress = { downloading.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Downloading… ${(downloading.progress * 100).toInt()}%",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A failure message appears without disabling the Update button, so the user can
                // start another attempt.
                val failed = st as? UpdateState.Failed
                if (failed != null) {
                    Text(
                        failed.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Text(
                    "Your sessions, settings and the OpenCode on this phone stay as they are.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { scope.launch { up.downloadAndInstall(ctx) } },
                enabled = downloading == null
            ) { Text(if (st is UpdateState.Downloading) "Downloading…" else "Update") }
        },
        dismissButton = {
            if (!u.mandatory) {
                // The Later button is hidden for mandatory updates, and onDismissRequest ignores
                // those too, so Update is the only action offered.
                TextButton(
                    onClick = { up.showDialog.value = false },
                    enabled = downloading == null
                ) { Text("Later") }
            }
        }
    )
}
