/*
 * Lists the sessions stored in the cloud backup and lets the user open one to read its messages,
 * restore it as a local phone session when allowed, or delete it from the backup. All state lives
 * in remembered Compose variables. `sessions` drives the list, and setting `open` starts an effect
 * that fetches and parses that session's history into `messages`. A null list means a fetch is
 * still running, and an empty list means nothing was found or the fetch failed. Restore and delete
 * run in coroutines that report through `busy` and `notice`, which feed a toast at the bottom;
 * delete first passes through a confirmation dialog.
 */
package com.lormedor.ocremote.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.CloudSession
import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.MessageInfo
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.emptyJson
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.ui.components.EmptyState
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Browser for the session history kept in the cloud backup. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CloudHistoryScreen(onBack: () -> Unit) {
    // The cloud client, settings store and local install flag all come from the app-wide instance
    // rather than from parameters.
    val app = App.instance
    val cloud = app.cloud
    val scope = rememberCoroutineScope()
    // Null shows a spinner, an empty list shows the empty state, and anything else renders the
    // session cards.
    var sessions by remember { mutableStateOf<List<CloudSession>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The conversation being viewed. When it is non-null it switches the body, title, top-bar
    // actions and back handling, and it restarts the history effect.
    var open by remember { mutableStateOf<CloudSession?>(null) }
    // Null while the history for `open` is being fetched, which keeps the spinner up.
    var messages by remember { mutableStateOf<List<ChatMessage>?>(null) }
    // Progress text. While it is set it takes priority over `notice` in the toast.
    var busy by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The session waiting for delete confirmation; when it is non-null the AlertDialog below is
    // shown.
    var confirmDelete by remember { mutableStateOf<CloudSession?>(null) }
    val isPhoneMode by app.store.phoneMode.collectAsStateWithLifecycle()
    // Restoring needs phone mode and an installed local server. This flag enables the phone icon
    // and shows the matching hint line.
    val canRestore = isPhoneMode && app.local.installed

    // On failure keep whatever list was already shown (or an empty one) and expose the error.
    suspend fun load() {
        // Clearing first means a successful load shows no leftover error from an earlier attempt.
        error = null
        try { sessions = cloud.listCloud() } catch (e: Exception) {
            error = e.message; sessions = sessions ?: emptyList()
        }
    }

    // Keyed on Unit, so the list is fetched once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    // Keyed on `open`, so opening another session cancels any unfinished fetch and starts a new
    // one. Closing returns early and leaves `messages` as it was; the next open resets it at once.
    LaunchedEffect(open) {
        val s = open ?: return@LaunchedEffect
        // Resetting to null shows the spinner instead of briefly showing the previous
        // conversation's messages.
        messages = null; error = null
        try {
            // History entries that are not JSON objects are dropped. A missing "info" is parsed
            // from emptyJson, a missing "parts" gives no parts, and non-object parts are skipped.
            // For example, [{info, parts:[p1, 5]}, "x"] yields one message with one part.
            messages = cloud.history(s.info.id).mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                ChatMessage(
                    info = MessageInfo.parse(o(obj, "info") ?: emptyJson),
                    parts = a(obj, "parts")?.mapNotNull { (it as? JsonObject)?.let { p -> Part.parse(p) } } ?: emptyList(),
                )
            }
        } catch (e: Exception) {
            // An empty list ends the spinner and shows the error in place of the "isn't in the
            // loaded cloud history" line.
            error = e.message; messages = emptyList()
        }
    }

    // Back out of an opened conversation first instead of leaving the screen.
    BackHandler(enabled = open != null) { open = null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(open?.info?.title ?: "Cloud history") },
                navigationIcon = {
                    IconButton(onClick = { if (open != null) open = null else onBack() }) {
                        // The icon matches the click behaviour: an arrow closes the open
                        // conversation, and a cross leaves the screen.
                        Icon(
                            if (open != null) Icons.AutoMirrored.Rounded.ArrowBack else Icons.Rounded.Close,
                            contentDescription = "Back",
                        )
                    }
                },
                actions = {
                    val shown = open
                    if (shown != null) {
                        // `shown` is captured, so the restore targets the session that was open at
                        // the moment of the tap, even if `open` changes while the call runs.
                        IconButton(
                            enabled = canRestore,
                            onClick = {
                                scope.launch {
                                    runCatching {
                                        // busy is set inside the block, so the toast reads
                                        // "Restoring…" until the call returns. The returned text
                                        // becomes the notice on success, and the exception message
                                        // on failure.
                                        busy = "Restoring to phone…"
                                        notice = cloud.restoreSessionToLocal(shown.info.id)
                                    }.onFailure { notice = it.message }
                                    // Runs after success or failure, so the toast falls back to
                                    // the notice.
                                    busy = null
                                }
                            },
                        ) { Icon(Icons.Rounded.Smartphone, contentDescription = "Restore to phone") }
                        // Deletion only arms the confirmation dialog; the actual delete happens in
                        // the dialog's confirm button.
                        IconButton(onClick = { confirmDelete = shown }) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Delete from backup")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            // Copying the delegated states into locals allows smart casts, which delegated
            // properties do not get.
            val shown = open
            val backlog = sessions
            if (shown == null) {
                when {
                    // The checks run in order: still loading, then loaded but empty (the error
                    // text takes the place of the default message if the load failed), then the
                    // list.
                    backlog == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    backlog.isEmpty() -> EmptyState(
                        icon = Icons.Rounded.CloudOff,
                        title = if (error != null) "Couldn't load" else "Nothing backed up yet",
                        message = error ?: "Sessions are backed up automatically every few minutes while you use the app.",
                        modifier = Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The header is the first list item, so it scrolls away with the cards.
                        // Its second line appears only when restore is possible.
                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    "Sessions saved to your cloud backup. This is a read-only copy; it doesn't restore anything by itself.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                if (canRestore) {
                                    Text(
                                        "Tap the phone icon on an opened conversation to install a copy it as a local phone session.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        // Cards are keyed by session id. Ids must be unique within the list,
                        // because LazyColumn rejects duplicate keys.
                        items(backlog, key = { it.info.id }) { s ->
                            ElevatedCard(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { open = s },
                                shape = RoundedCornerShape(18.dp),
                            ) {
                                // A blank title falls back to the session id, so every card has a
                                // heading.
                                Column(Modifier.padding(14.dp)) {
                                    Text(
                                        s.info.title.ifBlank { s.info.id },
                                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // updatedAt is read as epoch milliseconds. It is formatted as
                                    // abbreviated month, day and 12-hour time in the device
                                    // locale, and a new formatter is built each time the card
                                    // composes.
                                    Text(
                                        "${s.messageCount} messages · updated ${
                                            java.text.SimpleDateFormat("MMM d, h:mm a", java.util.Locale.getDefault()).format(java.util.Date(s.updatedAt))
                                        }",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // This snapshot also allows a smart cast, as with `shown` and `backlog`.
                val all = messages
                if (all == null) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // An empty result gets one explanatory item: the fetch error if there was
                        // one, otherwise the default line.
                        if (all.isEmpty()) {
                            item {
                                Text(
                                    error ?: "This conversation isn't in the loaded cloud history.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // User messages render as a single bubble. Messages with any other role
                        // are split into one list item per visible part.
                        all.forEach { msg ->
                            if (msg.info.role == "user") {
                                // The key is the message id. Only text parts are joined with
                                // newlines, so a user message with no text parts shows an empty
                                // bubble.
                                item(key = msg.info.id) {
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(16.dp),
                                        color = MaterialTheme.colorScheme.primaryContainer,
                                    ) {
                                        SelectionContainer {
                                            Text(
                                                msg.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text },
                                                modifier = Modifier.padding(12.dp),
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    }
                                }
                            } else {
                                // Blank text parts are skipped. Tool parts become a small labelled
                                // card, and every other part type is left out of the transcript.
                                msg.parts.forEach { part ->
                                    when (part) {
                                        is Part.Text -> if (part.text.isNotBlank()) {
                                            // Part ids share the key space with user message ids
                                            // in this LazyColumn, so they must not collide with
                                            // each other.
                                            item(key = part.id) {
                                                SelectionContainer {
                                                    Text(part.text, style = MaterialTheme.typography.bodyMedium)
                                                }
                                            }
                                        }
                                        is Part.Tool -> item(key = part.id) {
                                            ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                                                Text(
                                                    part.tool + if (!part.title.isNullOrBlank()) " · ${part.title}" else "",
                                                    modifier = Modifier.padding(10.dp),
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                            }
                                        }
                                        else -> Unit
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // `busy` wins so that progress text is visible while an operation runs; once it is
            // cleared, any notice shows.
            val toast = busy ?: notice
            if (toast != null) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                ) {
                    Text(
                        toast,
                        modifier = Modifier
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                            .clickable {
                                // Tapping hides the toast by clearing both texts. This does not
                                // cancel a running operation, and that operation can set a new
                                // notice when it finishes.
                                busy = null
                                notice = null
                            },
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and uses a local copy of the session so its text and
    // the delete call can refer to it.
    val toDelete = confirmDelete
    if (toDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete backup?") },
            text = {
                Text(
                    "“${toDelete.info.title}” and its message history will be removed from your cloud backup. The copy on your OpenCode server or phone is not touched.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = null
                        scope.launch {
                            // confirmDelete was already cleared before the launch, so the dialog
                            // closes at once and the progress toast takes over.
                            runCatching {
                                busy = "Deleting backup…"
                                cloud.deleteBackupSession(toDelete.info.id)
                                // The conversation closes once the delete is done; the notice
                                // appears after the list has been refetched. A refetch failure is
                                // also reported as "Delete failed".
                                open = null
                                sessions = cloud.listCloud()
                                notice = "Deleted from backup"
                            }.onFailure { notice = "Delete failed: ${it.message}" }
                            // Cleared after success or failure, so the "Deleted" or "Delete
                            // failed" notice is left in the toast.
                            busy = null
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
        )
    }
}
