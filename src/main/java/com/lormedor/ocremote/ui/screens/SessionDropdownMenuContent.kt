/*
 * Builds the items of the session options menu and runs their actions. Rename, Delete and memory
 * toggling change caller-owned state or call Memory, while Duplicate and Stop start coroutines in
 * the given scope. Every item closes the menu through menuState before doing its own work.
 * Failures are reported through the shared SnackbarHostState.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.SessionInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Items of the session options dropdown in [SessionScreen]'s top bar.
 */
@Composable
internal fun ColumnScope.SessionDropdownMenuContent(
    scope: CoroutineScope,
    st: AppState,
    sessionId: String,
    dir: String,
    busy: Boolean,
    menuState: MutableState<Boolean>,
    renamingState: MutableState<Boolean>,
    memoryState: State<Memory.State>,
    snack: SnackbarHostState,
    deletingState: MutableState<Boolean>,
) {
    // Rename
    DropdownMenuItem(
        text = { Text("Rename", color = Color(0xFFC9D1D9)) },
        onClick = {
            menuState.value = false
            renamingState.value = true
        },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
    )
    // Duplicate
    DropdownMenuItem(
        text = { Text("Duplicate", color = Color(0xFFC9D1D9)) },
        onClick = {
            menuState.value = false
            scope.launch { duplicateSession(st, sessionId, dir, snack) }
        },
        leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
    )
    // Memory recall, offered only once the memory settings are loaded
    if (memoryState.value.loaded) {
        // True when this session is in the memory "off" set, so the item offers to add it back and
        // the click calls Memory.enable. Otherwise the item offers removal and calls
        // Memory.disable.
        val kept = memoryState.value.off.contains(sessionId)
        // When memory is turned off overall, the item stays visible but is disabled, and its label
        // is greyed to match.
        val enabled = memoryState.value.enabled
        DropdownMenuItem(
            text = {
                Text(
                    if (kept) "Add to memory recall" else "Remove from memory recall",
                    color = if (memoryState.value.enabled) Color(0xFFC9D1D9) else Color(0xFF6B7280),
                )
            },
            onClick = {
                menuState.value = false
                scope.launch {
                    // Any exception from enable or disable is only reported as a snackbar. This
                    // block does not change memoryState itself.
                    try {
                        // Uses the value of kept captured at the last composition, so the action
                        // matches the label the user tapped.
                        if (kept) Memory.enable(sessionId)
                        else Memory.disable(sessionId)
                    } catch (e: Exception) {
                        snack.showSnackbar("Update failed — check your connection and ocremote-admin key")
                    }
                }
            },
            leadingIcon = { Icon(Icons.Default.Memory, contentDescription = null) },
            enabled = enabled,
        )
    }
    // Delete (destructive)
    DropdownMenuItem(
        text = { Text("Delete", color = Color(0xFFF85149)) },
        onClick = {
            menuState.value = false
            deletingState.value = true
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
    )
    // Stop session (working only)
    if (busy) {
        // Offered only while the session is busy. AbortAction is built with the session's details
        // and then invoked at once with ().
        DropdownMenuItem(
            text = { Text("Stop", color = Color(0xFFFF6B6B)) },
            onClick = {
                menuState.value = false
                scope.launch { AbortAction(st, sessionId, dir, snack)() }
            },
            leadingIcon = { Icon(Icons.Default.Stop, contentDescription = null) },
        )
    }
}

/** Copies the chat into a new one (the server's fork of the whole session). */
private suspend fun duplicateSession(st: AppState, id: String, dir: String, snack: SnackbarHostState) {
    // Posts an empty JSON body to the fork endpoint for this session and directory, then casts the
    // reply to JsonObject. A failed request or a failed cast both land in onFailure, which shows
    // the error message or a fallback text. On success the new session is upserted into AppState,
    // and the reply is parsed a second time to get the title for the snackbar.
    runCatching { App.instance.api.post("/session/$id/fork", dir, buildJsonObject {}) as JsonObject }
        .onSuccess { st.upsertSession(SessionInfo.parse(it)); snack.showSnackbar("Duplicated as “${SessionInfo.parse(it).title}”") }
        .onFailure { snack.showSnackbar(it.message ?: "Couldn't duplicate the chat") }
}
