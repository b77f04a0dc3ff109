package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.ui.components.relTime
import kotlinx.coroutines.launch

/**
 * PocketCrew "Memory": let the agents remember lasting things across chats
 * (and across your phone + computers), browse/forget what they stored, and
 * switch the whole feature off.
 */
@Composable
fun MemoryCard() {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // A null user means signed out; it gates both the refresh below and which half of the card is
    // drawn.
    val user by App.instance.cloud.user.collectAsStateWithLifecycle()
    val state by Memory.state.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    // Holds the last message from a change or its error text; null shows nothing.
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    // Keyed on user, so the effect reruns whenever the account changes: signing in or switching
    // accounts reloads Memory, while a null user skips the refresh.
    LaunchedEffect(user) { if (user != null) Memory.refresh() }

    // One mutation at a time; show the first returned message or the error
    // inline instead of swallowing it.
    fun change(block: suspend () -> List<String>) {
        // A tap while a change is running is dropped, not queued. busy is set before launching, so
        // a second tap in the same frame is also rejected.
        if (busy) return
        busy = true
        scope.launch {
            // An empty result list gives null, which clears any earlier message. A thrown
            // exception becomes its message, or the fallback text when it has none.
            note = runCatching { block().firstOrNull() }
                .getOrElse { it.message ?: "Couldn't change memory" }
            // Reached on success and on failure alike, because runCatching has already captured
            // any exception, so the controls are enabled again either way.
            busy = false
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cs.surfaceContainer,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (user == null) {
                Text(
                    "Sign in to your PocketCrew account and the agents can remember things " +
                        "about you between chats, on this phone and on your computers.",
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Remember things between chats",
                            style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "The agents save lasting things you tell them, and use them in later " +
                                "chats on your phone and computers. Any chat can be kept out: " +
                                "open the chat's ⋮ menu.",
                            color = cs.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // checked reads Memory.state rather than local state, so the switch shows
                    // whatever that flow holds after setEnabled runs. It stays disabled until the
                    // state has loaded.
                    Switch(
                        checked = state.enabled,
                        enabled = state.loaded && !busy,
                        onCheckedChange = { on -> change { Memory.setEnabled(on) } },
                    )
                }

                // A memory added by hand.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typing clears note, so an old message goes away once the user edits the
                    // draft.
                    OutlinedTextField(
                        value = text, onValueChange = { text = it; note = null },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Add a memory…") },
                        singleLine = true,
                    )
                    TextButton(
                        enabled = text.isNotBlank() && !busy,
                        onClick = { val v = text.trim(); change { Memory.add(v).also { text = "" } } },
                    ) { Text("Save") }
                }
                // Every note uses the error colour, including ordinary messages returned by a
                // successful change.
                note?.let { Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall) }

                // There are three cases: not loaded shows "Loading…", loaded but empty shows the
                // empty message, and anything else shows the list.
                if (!state.loaded) {
                    Text("Loading…", color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else if (state.items.isEmpty()) {
                    Text("Nothing is remembered yet.", color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    HorizontalDivider(color = cs.outlineVariant)
                    // The rows sit in a plain Column, so at most 60 are composed. For example, 75
                    // items draw 60 rows, and the text below reads "…and 15 more."
                    for (item in state.items.take(60)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.text, style = MaterialTheme.typography.bodyMedium)
                                // For example, a hand-added item shows "Added by you · " followed
                                // by relTime(item.at), while other items show only the relative
                                // time.
                                Text((if (item.byYou) "Added by you · " else "") + relTime(item.at),
                                    color = cs.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                            // Each row's lambda captures its own item, so the tapped row's id is
                            // the one removed.
                            IconButton(onClick = { change { Memory.remove(item.id) } },
                                enabled = !busy) {
                                Icon(Icons.Default.Close, contentDescription = "Forget",
                                    modifier = Modifier.size(18.dp), tint = cs.onSurfaceVariant)
                            }
                        }
                    }
                    if (state.items.size > 60) {
                        Text("…and ${state.items.size - 60} more.", color = cs.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // This button appears only when the list is non-empty. It opens the
                    // confirmation dialog and clears nothing itself.
                    TextButton(enabled = !busy, onClick = { confirmClear = true }) {
                        Text("Forget everything", color = cs.error)
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Surface and depends only on confirmClear. Confirm closes
    // it first and then calls change. If a change is already running, the clear is silently
    // dropped even though the dialog has closed.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Forget everything?") },
            text = { Text("Every memory the agents have saved is deleted. This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    change { Memory.clear() }
                }) { Text("Forget", color = cs.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Cancel") }
            },
        )
    }
}
