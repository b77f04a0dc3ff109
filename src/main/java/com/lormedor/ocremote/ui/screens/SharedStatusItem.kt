/*
 * Renders a card summarising a file-sharing link with a computer: a title naming it and how it is
 * reached, a status line picked from the share's phase, an optional progress bar and notes,
 * buttons to send files or sync, and a footer saying where files are kept on the phone. It only
 * displays the passed `FileShare.Status` snapshot and progress string. Its only actions are
 * launching the caller's picker and calling `FileShare.request()`.
 */
package com.lormedor.ocremote.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.cloud.FileShare
import com.lormedor.ocremote.ui.components.relTime

/**
 * The caller owns `pick` and handles the returned list of Uris. This card only starts it.
 */
@Composable
internal fun LazyItemScope.SharedStatusItem(
    cs: ColorScheme,
    status: FileShare.Status,
    progress: String,
    pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = cs.surfaceContainer,
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Syncing phase alone drives three things: which status line is shown, whether
                // the progress bar appears, and whether "Sync now" is disabled.
                val busy = status.phase == FileShare.Phase.Syncing
                Text(
                    text = when {
                        // An empty computer name wins over the `direct` flag. `direct` is
                        // nullable, so null falls through to the bare name.
                        status.computer.isEmpty() -> "Shared with your computer"
                        status.direct == true -> "${status.computer} · directly over Wi-Fi"
                        status.direct == false -> "${status.computer} · through the internet (small files only)"
                        else -> status.computer
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                // Order matters here: while syncing, a non-empty live progress string beats
                // `status.text`. For example, busy with progress "3 of 10" shows that text, while
                // busy with both empty shows "Syncing…". A Done phase appends the relative time of
                // `status.at`.
                val statusText = when {
                    busy && progress.isNotEmpty() -> progress
                    busy -> status.text.ifEmpty { "Syncing…" }
                    status.phase == FileShare.Phase.Idle -> "Not synced yet"
                    status.phase == FileShare.Phase.Done -> "${status.text} · ${relTime(status.at)}"
                    else -> status.text
                }
                // Only the Problem phase is shown in the error colour.
                Text(
                    statusText,
                    color = if (status.phase == FileShare.Phase.Problem) cs.error
                    else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                status.notes.forEach {
                    Text(
                        it, color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(onClick = { pick.launch(arrayOf("*/*")) }) { Text("Send…") }
                    // Disabled while syncing, so this button cannot ask for another sync during
                    // one.
                    OutlinedButton(onClick = { FileShare.request() }, enabled = !busy) {
                        Text("Sync now")
                    }
                }
                // The storage wording follows `FileShare.isPublic()`, which is read again on each
                // recomposition.
                Text(
                    (if (FileShare.isPublic())
                        "On this phone: the \"PocketCrew\" folder in your storage."
                    else
                        "On this phone: kept inside the app."
                    ) + " You can also send files here from any app: Share → Send to my computer.",
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
}
