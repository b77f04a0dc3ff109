/*
 * Lists designs from two sources in one LazyColumn. The phone's designs come from loadDesigns on
 * the IO dispatcher. The linked computer's designs are requested through a ComputerDesigns
 * instance, but only after loadComputer returns a name. Each source's state uses null to mean
 * still loading. The computer list is wrapped in a Result so that a failure can be shown as a
 * note. Tapping a row calls onOpen with the design's id and "phone" or "pc" for the section it
 * sits in.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.s
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** The designs on this phone and on the linked computer; tapping one opens it in the editor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesignsScreen(onBack: () -> Unit, onOpen: (String, String) -> Unit) {
    val app = App.instance
    // Remembered, so the name lookup and the list request share one instance across
    // recompositions.
    val pc = remember { ComputerDesigns() }
    var phone by remember { mutableStateOf<List<JsonObject>?>(null) }
    var computer by remember { mutableStateOf<Result<List<JsonObject>>?>(null) }
    var computerName by remember { mutableStateOf<String?>(null) }
    // The two effects run independently, so either section can finish loading first.
    LaunchedEffect(Unit) { phone = withContext(Dispatchers.IO) { loadDesigns(app) } }
    LaunchedEffect(Unit) {
        // With no computer name, the list is set to an empty success instead of being requested.
        // That keeps the section hidden rather than stuck on Loading.
        computerName = loadComputer(pc)?.name
        // The request blocks, so it runs on the IO dispatcher.
        computer = if (computerName == null) Result.success(emptyList())
            else withContext(Dispatchers.IO) { loadDesignList(pc) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Designs") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            item { Header("On this phone") }
            val p = phone
            if (p == null) item { Note("Loading…") }
            else if (p.isEmpty()) item { Note("No designs on this phone yet. Ask the AI in a chat to make one.") }
            // The p_ prefix here and c_ below keep a design that appears in both lists from
            // repeating a key. A design whose s("") value is null falls back to its hash code.
            items(p.orEmpty(), key = { "p_" + (it.s("") ?: it.hashCode()) }) { d -> DesignRow(d) { id -> onOpen(id, "phone") } }
            // The computer section appears once a name is known or the request has failed;
            // otherwise nothing is added for it.
            if (computerName != null || computer?.isFailure == true) {
                item { Header(computerName?.let { "On $it" } ?: "On your computer") }
                val c = computer
                when {
                    c == null -> item { Note("Loading…") }
                    // A failure without a message gets a fixed fallback text.
                    c.isFailure -> item { Note(c.exceptionOrNull()?.message ?: "Couldn't reach the computer") }
                    c.getOrNull().isNullOrEmpty() -> item { Note("No designs on the computer.") }
                }
                // Runs even after a note was added above; while loading, on failure or when empty,
                // it adds no rows.
                items(c?.getOrNull().orEmpty(), key = { "c_" + (it.s("") ?: it.hashCode()) }) { d -> DesignRow(d) { id -> onOpen(id, "pc") } }
            }
        }
    }
}

/**
 * Extra top padding sets each section apart from the rows above it.
 */
@Composable
private fun Header(text: String) =
    Text(text, Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)

@Composable
private fun Note(text: String) =
    Text(text, Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun DesignRow(d: JsonObject, onOpen: (String) -> Unit) {
    // A null id keeps the row visible but disables its click.
    val id = d.s("")
    Column(Modifier.fillMaxWidth().clickable(enabled = id != null) { id?.let(onOpen) }.padding(16.dp, 10.dp)) {
        // The title falls back to the id, then to the word "Design".
        Text(d.s("name") ?: id ?: "Design", style = MaterialTheme.typography.bodyLarge)
        // Joins whichever of width and height exist: with width 800 and height 600 this gives
        // "800×600", one value alone gives just that value, and none gives an empty string.
        val size = listOfNotNull(d.s("width"), d.s("height")).joinToString("×")
        // Empty parts are dropped before joining. Example: size "800×600" with no updated value
        // shows "800×600" with no trailing separator.
        Text(listOf(size, d.s("updated").orEmpty()).filter { it.isNotEmpty() }.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
