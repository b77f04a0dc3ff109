/*
 * Shows a session's changed files from two sources: the live map in app.state.diffs, looked up by
 * session id, and a one-time server fetch kept in fetched. The live list wins whenever it is
 * non-empty for the session; otherwise the fetched list is shown. A fetch error surfaces only
 * while neither source has produced a list. Tapping a file row toggles its path in the open set.
 * An open file renders the lines from LineDiff.forFile in a block that scrolls sideways.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.FileDiff
import com.lormedor.ocremote.ui.components.DiffLineRow
import com.lormedor.ocremote.ui.components.LineDiff
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** "Changes": the files a session changed, each with its diff. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiffScreen(sessionId: String, directory: String, onBack: () -> Unit) {
    val app = App.instance
    val live by app.state.diffs.collectAsState()
    var fetched by remember { mutableStateOf<List<FileDiff>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf(emptySet<String>()) }
    // The stream's copy is newest; the server's is asked for once in case none arrived yet.
    LaunchedEffect(sessionId) {
        // Any exception from either request or from parsing lands in onFailure. On the fallback
        // path, associateBy keeps the last entry for each file in the order the messages come
        // back. Example: a file changed in the first and third messages shows the third's diff.
        runCatching {
            // The session id is URI-encoded so it stays one path segment; a blank directory is
            // sent as null.
            val path = "/session/${android.net.Uri.encode(sessionId)}"
            // Entries that are not JSON objects are skipped, and an answer that is not an array
            // parses to an empty list instead of failing.
            fun parse(a: Any?) = (a as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(FileDiff::parse) }.orEmpty()
            // A host that keeps the changes per turn only (each user message's summary.diffs)
            // answers the session's diff empty: the latest turn's entry for each file then.
            parse(app.api.get("$path/diff", directory.ifBlank { null })).ifEmpty {
                (app.api.get("$path/message", directory.ifBlank { null }) as? JsonArray).orEmpty()
                    .flatMap { parse((((it as? JsonObject)?.get("info") as? JsonObject)?.get("summary") as? JsonObject)?.get("diffs")) }
                    .associateBy { it.file }.values.toList()
            }
        }.onSuccess { fetched = it }.onFailure { error = it.message ?: "Couldn't load the changes" }
    }
    // ifEmpty { null } lets an empty live list fall through to fetched. Example: live holds [] for
    // this session and fetched holds two files, so the two files are shown.
    val diffs = live[sessionId]?.ifEmpty { null } ?: fetched
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Changes") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when {
                // error is a delegated local var, so the null check does not smart-cast it and !!
                // is needed. The error shows only while there is no list from either source.
                diffs == null && error != null -> item { Text(error!!, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                diffs == null -> item { Text("Loading…", Modifier.padding(16.dp)) }
                diffs.isEmpty() -> item { Text("No changes in this session yet.", Modifier.padding(16.dp)) }
            }
            // Adds nothing while diffs is null, so the status row above stands alone.
            items(diffs.orEmpty(), key = { it.file }) { d ->
                Column(Modifier.fillMaxWidth()) {
                    // Each tap assigns a new set rather than changing the old one, so the state
                    // write triggers recomposition.
                    Row(
                        Modifier.fillMaxWidth().clickable { open = if (d.file in open) open - d.file else open + d.file }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the path all the remaining width and keeps the counts
                        // at the right edge.
                        Text(d.file, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
                        // Additions and deletions use the theme's add and del colours.
                        Text("+${d.additions}", color = OC.extra.add, style = MaterialTheme.typography.labelMedium)
                        Text(" −${d.deletions}", color = OC.extra.del, style = MaterialTheme.typography.labelMedium)
                    }
                    if (d.file in open) {
                        // Recomputed only when d changes. Collapsing the row drops the remembered
                        // value, so reopening computes it again.
                        val lines = remember(d) { LineDiff.forFile(d) }
                        Column(Modifier.fillMaxWidth().background(OC.extra.codeBg).horizontalScroll(rememberScrollState())) {
                            // An empty result still shows the code block, with a note in it.
                            if (lines.isEmpty()) Text("No text changes to show.", Modifier.padding(12.dp))
                            lines.forEach { DiffLineRow(it) }
                        }
                    }
                }
            }
        }
    }
}
