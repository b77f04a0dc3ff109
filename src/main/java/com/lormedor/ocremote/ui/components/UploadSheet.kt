/*
 * Shows a bottom sheet where the user picks a folder in the server-side project for the pending
 * attachments, or keeps them as chat attachments only. The current target path `rel` drives
 * everything. Each time it changes, an effect lists that folder's visible subdirectories through
 * `app.api.files`. Folders made in the sheet are only recorded in `pendingNew` and selected;
 * nothing is created here, and the chosen path goes to `onSave`. While `progress` is non-null, the
 * controls are disabled and the sheet cannot be dismissed.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.FileNode

/**
 * Server-folder picker for attachments: save the file(s) into a project
 * subfolder on the opencode server, or just send them as attachments.
 * Lets the user browse existing folders and create new (nested) ones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadSheet(
    dir: String,                // resolved project directory
    files: List<PendingAttachment>,
    progress: Float?,           // null = idle, otherwise 0f..1f
    onSave: (String) -> Unit,   // target repo-relative dir; "" = repository root
    onSendOnly: () -> Unit,     // keep them as chat attachments only
    onDismiss: () -> Unit,
) {
    val app = App.instance
    val cs = MaterialTheme.colorScheme

    // The path is repo-relative, with no leading or trailing slash, for example "docs/img"; ""
    // means the repository root, matching what `onSave` expects.
    var rel by remember { mutableStateOf("") }     // current upload target dir
    // This holds full repo-relative paths such as "docs/new", so a new folder is still recognised
    // after the user navigates elsewhere and comes back, for as long as the sheet stays composed.
    val pendingNew = remember { mutableStateOf(setOf<String>()) } // folders created locally, not yet on the server
    var nodes by remember { mutableStateOf<List<FileNode>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // An empty string opens the name field with no text, while null shows the "New folder" chips
    // instead.
    var newName by remember { mutableStateOf<String?>(null) } // non-null = creating a folder

    val uploading = progress != null
    // Because the effect is keyed on `rel`, each navigation cancels any listing still loading and
    // starts a new one; clearing `nodes` and `error` first brings back the spinner.
    LaunchedEffect(rel) {
        nodes = null
        error = null
        // a locally-created folder the server hasn't seen can't be listed
        val local = rel in pendingNew.value || pendingNew.value.any { rel.startsWith("$it/") }
        // An empty list makes the browser show its "Empty folder" hint instead of a server request
        // that could not succeed.
        if (local) { nodes = emptyList(); return@LaunchedEffect }
        try {
            // Only directories that are not dot-named and not flagged ignored are kept, sorted by
            // name; any exception's message replaces the list in the browser.
            nodes = app.api.files(dir, rel).filter { it.isDir && !it.name.startsWith(".") && !it.ignored }
                .sortedBy { it.name }
        } catch (e: Exception) { error = e.message }
    }

    // A dismiss gesture is ignored while an upload is running, so the sheet stays up until the
    // caller clears `progress`.
    ModalBottomSheet(
        onDismissRequest = { if (!uploading) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = cs.surfaceContainer,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Rounded.UploadFile, contentDescription = null, tint = cs.primary)
                Column(Modifier.weight(1f)) {
                    Text("Where should these go?", style = MaterialTheme.typography.titleLarge)
                    Text("${files.size} file${if (files.size == 1) "" else "s"} · saved in the project on the server",
                        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // the file(s) to upload
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                files.forEach { f -> Pill(f.name) }
            }
            // current target folder, with a way back up
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                color = cs.surfaceContainerHigh) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Rounded.Folder, contentDescription = null,
                        tint = cs.primary, modifier = Modifier.size(18.dp))
                    // The path is shown with a leading slash, so the root appears as "/" and
                    // "docs" as "/docs".
                    Text(if (rel.isEmpty()) "/" else "/$rel", Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                        maxLines = 1)
                    // This tag shows only for an exact path in `pendingNew`, not for folders below
                    // it.
                    if (rel in pendingNew.value)
                        Text("new", color = cs.primary, style = MaterialTheme.typography.labelSmall)
                    // "Up" drops the last segment, with "" as the default when there is no slash:
                    // "a/b" becomes "a" and "a" becomes "" (root). The button is disabled at the
                    // root.
                    TextButton(onClick = { rel = rel.substringBeforeLast('/', "") },
                        enabled = !uploading && rel.isNotEmpty()) { Text("Up") }
                }
            }
            // folder browser
            Box(Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 260.dp)) {
                val list = nodes
                // The checks run in order, so an error wins over the spinner, and the spinner wins
                // until a list arrives.
                when {
                    error != null -> Text(error ?: "", Modifier.padding(8.dp), color = cs.error,
                        style = MaterialTheme.typography.bodySmall)
                    list == null -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), strokeWidth = 2.dp)
                    else -> LazyColumn {
                        if (list.isEmpty()) item {
                            Text("Empty folder — will create a new one",
                                Modifier.padding(12.dp), color = cs.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // Rows are keyed by path, so the list keeps each folder's identity when
                        // the listing is replaced.
                        items(list, key = { it.path }) { n ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable(enabled = !uploading) { rel = n.path }
                                    .padding(horizontal = 12.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(Icons.Rounded.Folder, contentDescription = null,
                                    tint = cs.primary, modifier = Modifier.size(18.dp))
                                Text(n.name, Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                                    maxLines = 1)
                            }
                        }
                    }
                }
            }
            // new folder + quick "uploads"
            if (newName == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AssistChip(onClick = { newName = "" }, enabled = !uploading,
                        leadingIcon = { Icon(Icons.Rounded.CreateNewFolder, null, Modifier.size(18.dp)) },
                        label = { Text("New folder") })
                    // The quick chip appears only at the root once a listing has loaded (a null
                    // `nodes` gives null, not true) and no listed folder is named "uploads".
                    // Ignored or dot-named folders were filtered out, so they do not count.
                    if (rel.isEmpty() && nodes?.none { it.name == "uploads" } == true)
                        // The chip records "uploads" as a local folder and moves into it in one
                        // step.
                        AssistChip(onClick = {
                            pendingNew.value = pendingNew.value + "uploads"
                            rel = "uploads"
                        }, enabled = !uploading,
                            label = { Text("New folder /uploads") })
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newName!!,
                        onValueChange = { v -> newName = v.replace("/", "").trimStart() },
                        modifier = Modifier.weight(1f), singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                        placeholder = { Text("Folder name") },
                    )
                    // The trimmed name is joined to the current path: rel "docs" and name "img"
                    // give "docs/img", while at the root it is just "img". A name already in
                    // `pendingNew` leaves the set unchanged.
                    TextButton(onClick = {
                        val n = newName!!.trim()
                        val parent = if (rel.isEmpty()) "" else "$rel/"
                        pendingNew.value = pendingNew.value + (parent + n)
                        rel = parent + n            // descend into the new folder
                        newName = null
                    }, enabled = newName!!.isNotBlank()) { Text("Save") }
                }
            }
            // This indicator shows only during an upload, the same condition that disables every
            // control above.
            if (progress != null) {
                // The value is clamped to 0..1 because the caller's number is passed through as
                // given.
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                // The percentage is truncated, not rounded: 0.456 shows as 45.
                Text("Uploading… ${(progress * 100).toInt()}", color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // "Send only" bypasses the folder choice entirely and never uses `rel`.
                TextButton(onClick = onSendOnly, enabled = !uploading) { Text("Send only") }
                Box(Modifier.weight(1f))
                // save the file(s) into the picked folder
                Button(onClick = { onSave(rel) }, enabled = !uploading) {
                    Text(if (rel.isEmpty()) "Upload" else "Upload to /$rel", maxLines = 1)
                }
            }
        }
    }
}
