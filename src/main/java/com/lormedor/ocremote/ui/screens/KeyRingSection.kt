/*
 * Shows the saved keys of one provider from the KeyRing.ring state flow, one row per key, with the
 * controls for mode, automatic switching and waking resting keys. Every user action goes through
 * the local act helper, which calls KeyRing.op with an operation name ("select", "active", "mode",
 * "auto", "wake", "remove", "rename") and the provider. act changes no local state, so the rows
 * redraw only when KeyRing.ring emits. Delete and rename first open confirmation dialogs, whose
 * target key is held in remembered local state.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.cloud.KeyRing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The saved keys for one provider: choose the one in use, switch keys on or off,
 * rename or delete them, and decide whether they take turns.
 */
@Composable
fun KeyRingSection(provider: String, onDone: (String?) -> Unit, onError: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    // collectAsState recomposes this section whenever the ring flow emits, and the provider's
    // entry is looked up again each time.
    val rings by KeyRing.ring.collectAsState()
    val p = rings[provider]
    // These hold the key a dialog is open for, and null means no dialog. newName is the rename
    // dialog's text, filled in when the dialog opens.
    var deleting by remember { mutableStateOf<KeyRing.Key?>(null) }
    var renaming by remember { mutableStateOf<KeyRing.Key?>(null) }
    var newName by remember { mutableStateOf("") }
    // A missing provider entry and an empty key list both show only the hint.
    if (p == null || p.keys.isEmpty()) {
        Text(
            "One key is saved. Add another below to keep a spare, switch between them, or let them take turns.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    // The clock is read once per composition, so cur, resting and the wake button all use the same
    // instant. A key whose rest ends stays shown as resting until something recomposes.
    val now = System.currentTimeMillis()
    // If KeyRing.current gives no key, cur is null, no row is marked in use, and every active key
    // offers "Use this key first".
    val cur = KeyRing.current(p, now)?.id
    // Every change runs KeyRing.op off the main thread. Any exception becomes onError with its
    // message, which may be null.
    fun act(name: String, id: String? = null, on: Boolean = false, mode: String? = null, label: String? = null, done: String? = null) =
        scope.launch {
            try {
                withContext(Dispatchers.IO) { KeyRing.op(name, provider, id, label = label, on = on, mode = mode) }
                // The error is cleared only after op succeeds. onDone runs only when a message was
                // passed, so toggles, rename and the "manual" mode report nothing on success.
                onError(null); done?.let { onDone(it) }
            } catch (e: Exception) { onError(e.message) }
        }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Keys (${p.keys.size})", style = MaterialTheme.typography.labelLarge)
        p.keys.forEach { k ->
            val inUse = k.id == cur
            // A limitedUntil that is not after now, such as 0, counts as not resting.
            val resting = k.limitedUntil > now
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = if (inUse) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            k.label + if (inUse) "  ·  in use" else "",
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (inUse) MaterialTheme.colorScheme.onPrimaryContainer
                                else if (k.active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        // Only the start and end of the key are shown.
                        val masked = if (k.key.length > 10) k.key.take(4) + "…" + k.key.takeLast(4) else "••••"
                        // For a key longer than 10 characters, its first 4 and last 4 are shown,
                        // so a 12-character key shows 8 of them. Any shorter key shows four dots.
                        Text(
                            masked + when {
                                // Resting is checked before off, so a key that is both off and
                                // resting shows only its rest time and note.
                                resting -> "  ·  resting until " +
                                    SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
                                        .format(Date(k.limitedUntil)) + " (${k.note})"
                                !k.active -> "  ·  off"
                                else -> ""
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (resting) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Inactive keys and the one in use get no select button.
                        if (!inUse && k.active) TextButton(onClick = { act("select", k.id, done = "Now using ${k.label}") }, modifier = Modifier.padding(0.dp)) { Text("Use this key first") }
                    }
                    // The switch's new checked value is passed positionally as on.
                    Switch(checked = k.active, onCheckedChange = { act("active", k.id, it) })
                    // newName is set before renaming, so the dialog opens holding the current
                    // label.
                    IconButton(onClick = { newName = k.label; renaming = k }) { Icon(Icons.Default.Edit, "Rename", modifier = Modifier.size(18.dp)) }
                    IconButton(onClick = { deleting = k }) { Icon(Icons.Default.Delete, "Delete", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
                }
            }
        }
        Text("How to use them", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Any mode other than "rotate", including an unknown one, shows as "One at a time".
            FilterChip(selected = p.mode != "rotate", onClick = { act("mode", mode = "manual") }, label = { Text("One at a time") })
            FilterChip(selected = p.mode == "rotate", onClick = { act("mode", mode = "rotate", done = "The keys take turns, the next one after each reply") }, label = { Text("Take turns") })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "When a key runs out (limit, no credit or refused), switch to the next one and send the message again",
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall
            )
            Switch(checked = p.auto, onCheckedChange = { act("auto", on = it) })
        }
        // The wake button appears only while at least one key is resting at the time read above.
        if (p.keys.any { it.limitedUntil > now }) {
            TextButton(onClick = { act("wake", done = "Resting keys can be used again") }) { Text("Wake them up") }
        }
    }
    // The dialog state is cleared before act runs, so the dialog closes at once while the
    // coroutine keeps its own captured key.
    deleting?.let { k ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton({ deleting = null; act("remove", k.id, done = "Key deleted") }) { Text("Delete") } },
            dismissButton = { TextButton({ deleting = null }) { Text("Cancel") } },
            title = { Text("Delete \"${k.label}\"?") },
            text = {
                Text(
                    if (p.keys.size == 1) "It is the last key, so $provider is disconnected on this phone, your computers and your account."
                    else "It is removed from this phone, your computers and your account."
                )
            }
        )
    }
    // Confirm stays disabled for a blank name. The text is passed untrimmed, and the field's
    // onValueChange caps it at 60 characters.
    renaming?.let { k ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(
                    enabled = newName.isNotBlank(),
                    onClick = { renaming = null; act("rename", k.id, label = newName) }
                ) { Text("Rename") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("Cancel") } },
            title = { Text("Rename key") },
            text = { OutlinedTextField(value = newName, onValueChange = { newName = it.take(60) }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        )
    }
}
