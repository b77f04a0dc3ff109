/*
 * Browses a project's folder tree through the API using three pieces of state: rel is the folder
 * path under the project, nodes is its listing, and shown is the file being viewed. Changing rel
 * reloads the listing. Setting shown with null content starts a fetch of that file, whose result
 * replaces the pair. Both the system back and the top bar arrow first close an open file, then
 * climb one folder, and only at the root call onBack. Change statuses are loaded once per
 * directory and matched to rows by path.
 */
package com.lormedor.ocremote.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.lormedor.ocremote.data.FileContent
import com.lormedor.ocremote.data.FileNode
import com.lormedor.ocremote.data.FileStatus
import com.lormedor.ocremote.data.baseName
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The project's files: folders to walk, changed files marked, text files shown read-only. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(directory: String, onBack: () -> Unit) {
    val api = App.instance.api
    // A blank directory is passed to the API as null.
    val dir = directory.ifBlank { null }
    // Empty means the project root; climbing cuts the path at its last '/'.
    var rel by remember { mutableStateOf("") }
    var nodes by remember { mutableStateOf<List<FileNode>?>(null) }
    var changed by remember { mutableStateOf(emptyMap<String, String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The first value is the file's path; a null second value means its content is still loading.
    var shown by remember { mutableStateOf<Pair<String, FileContent?>?>(null) }

    LaunchedEffect(directory) {
        // A failed request or a non-array answer leaves the map empty, so rows simply show no
        // status. If a path appears twice, the later status wins.
        changed = runCatching {
            (api.get("/file/status", dir) as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(FileStatus::parse) }
        }.getOrNull().orEmpty().associate { it.path to it.status }
    }
    LaunchedEffect(directory, rel) {
        // Cleared first, so the previous folder's rows and error don't linger while the new
        // listing loads.
        nodes = null; error = null
        // Folders sort before files, because false sorts first and !isDir is false for folders,
        // and names then sort case-insensitively. Example: folders "src" and "Docs" with file
        // "a.txt" give Docs, src, a.txt.
        runCatching { api.files(directory, rel) }
            .onSuccess { l -> nodes = l.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() })) }
            .onFailure { error = it.message ?: "Couldn't list the folder" }
    }
    // Read into a local val so the effect key and the checks below see one snapshot and can
    // smart-cast.
    val open = shown
    // Keyed on the path only, so writing the loaded content back into shown does not restart the
    // fetch.
    LaunchedEffect(open?.first) {
        val path = open?.first ?: return@LaunchedEffect
        // Content is already present for this path, so nothing is fetched.
        if (open.second != null) return@LaunchedEffect
        val c = runCatching {
            val o = api.get("/file/content", dir, mapOf("path" to path)) as? JsonObject
            val type = o?.get("type")?.jsonPrimitive?.content
            FileContent(
                text = o?.get("content")?.jsonPrimitive?.content.takeIf { type != "binary" },
                binary = type == "binary",
                mime = o?.get("mimeType")?.jsonPrimitive?.content,
            )
        }.getOrElse { FileContent(it.message ?: "Couldn't read the file", false, null) }
        shown = path to c
    }
    // An open file closes before the folder changes. Example: rel "src/ui" becomes "src", then "",
    // and the next press calls onBack.
    val goUp = {
        when {
            shown != null -> shown = null
            rel.isNotEmpty() -> rel = rel.substringBeforeLast('/', "")
            else -> onBack()
        }
    }
    // Enabled only while there is a file to close or a folder to climb; at the root, system back
    // goes to the next handler instead of goUp.
    BackHandler(enabled = shown != null || rel.isNotEmpty()) { goUp() }

    // The title is the open file's base name, else the current folder path, else the project's
    // base name at the root.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(shown?.first?.let { baseName(it) } ?: rel.ifEmpty { baseName(directory) }, maxLines = 1)
                },
                navigationIcon = { IconButton(onClick = goUp) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        val file = shown
        // The file view replaces the listing, and return@Scaffold skips the LazyColumn below.
        if (file != null) {
            val c = file.second
            Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
                Text(
                    when {
                        c == null -> "Loading…"
                        // Example: mime "image/png" gives "Binary file (image/png) — not shown.";
                        // with no mime type the parentheses are left out.
                        c.binary -> "Binary file${c.mime?.let { " ($it)" } ?: ""} — not shown."
                        else -> c.text.orEmpty()
                    },
                    Modifier.padding(12.dp), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
                )
            }
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            error?.let { e -> item { Text(e, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
            // Loading shows only while there is neither a listing nor an error. A failure leaves
            // nodes null, so the error and the empty-folder note never appear together.
            if (nodes == null && error == null) item { Text("Loading…", Modifier.padding(16.dp)) }
            if (nodes?.isEmpty() == true) item { Text("This folder is empty.", Modifier.padding(16.dp)) }
            items(nodes.orEmpty(), key = { it.path }) { n ->
                val status = changed[n.path]
                Row(
                    Modifier.fillMaxWidth().clickable { if (n.isDir) rel = n.path else shown = n.path to null }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (n.isDir) Icons.Rounded.Folder else Icons.Rounded.Description, null)
                    Spacer(Modifier.width(12.dp))
                    // Ignored entries are drawn in the muted colour.
                    Text(n.name, Modifier.weight(1f), color = if (n.ignored) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
                    // Only "deleted" uses the delete colour; every other status uses the add
                    // colour.
                    if (status != null) Text(status, style = MaterialTheme.typography.labelSmall,
                        color = if (status == "deleted") OC.extra.del else OC.extra.add)
                }
            }
        }
    }
}
