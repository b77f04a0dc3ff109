/*
 * Shows the sessions stored on an online linked computer, lets the user filter them, and opens a
 * bottom sheet with one session's details and a button to continue it. A LaunchedEffect keyed on
 * the reload counter fills pc and items or sets problem, and the Scaffold body picks one of four
 * states from those three values. Tapping a row sets picked, which both shows the sheet and keys a
 * second effect that reads the detail from the same computer. The send button opens a chat in the
 * session's folder on that computer, links the conversation into it through ClaudeWork, and then
 * passes the chat id and folder to onSession.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.ClaudeWork
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.Elsewhere
import com.lormedor.ocremote.ui.components.relTime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Lists the Claude Code sessions found on a linked computer and lets the user pick one to
 * continue in PocketCrew.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClaudeScreen(onBack: () -> Unit, onSession: (id: String, dir: String) -> Unit) {
    // app.store supplies the active computer used to choose the target and receives the session
    // flags written after sending.
    val app = App.instance
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    /** The linked computer the sessions are read from. */
    var pc by remember { mutableStateOf<LinkedComputer?>(null) }
    // Null means a load is in progress and an empty list means the load finished with nothing
    // found; the body relies on keeping these two apart.
    var items by remember { mutableStateOf<List<ClaudeWork.Item>?>(null) }
    // When set, this message wins over every other state in the body and is shown with a retry
    // button.
    var problem by remember { mutableStateOf<String?>(null) }
    // Serves only as the effect key: any increment reruns the load, and the number itself carries
    // no meaning.
    var reload by remember { mutableIntStateOf(0) }
    // The filter text is not cleared by a reload, so the same query applies to the freshly loaded
    // list.
    var find by remember { mutableStateOf("") }
    // A non-null value opens the sheet and is also the key that resets the sheet's remembered
    // state.
    var picked by remember { mutableStateOf<ClaudeWork.Item?>(null) }

    // Both values are cleared first so every retry shows the spinner instead of the previous error
    // or list.
    LaunchedEffect(reload) {
        problem = null
        items = null
        try {
            val all = RemoteControl.computers()
            // Prefer the active computer when it is online, else the first online one.
            val target = all.firstOrNull { it.id == app.store.computer.value?.id && it.online }
                ?: all.firstOrNull { it.online }
            // Example: with two online computers where the second is the active one, the second is
            // chosen and its name appears under the title; with none online, pc becomes null and
            // the subtitle disappears.
            pc = target
            if (target == null) {
                // When computers exist but none is online, the message names only the first one in
                // the list, even if several are offline.
                problem =
                    if (all.isEmpty()) "Link a computer first: Agents, providers & computers → Link a computer. Claude Code's sessions are read from that computer."
                    else "${all.first().name} is offline. Start PocketCrew on it."
                // Leaves items null with problem set, so the body shows the message rather than
                // the spinner.
                return@LaunchedEffect
            }
            // list() runs on the chosen computer and any exception it throws lands in the generic
            // handler below.
            items = ClaudeWork.On(target).list()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed text, so problem is never null
            // inside this handler.
            problem = e.message ?: "Couldn't load the sessions"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Claude Code sessions")
                        pc?.let {
                            Text(it.name, style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        when {
            // Branch order matters: an error is checked before loading, and loading before the
            // empty check, which is what makes the items!! uses below non-null.
            problem != null -> {
                Column(
                    Modifier
                        .padding(pad)
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(problem!!, color = cs.onSurfaceVariant, textAlign = TextAlign.Center)
                    // Incrementing reload restarts the LaunchedEffect above, which clears the
                    // error and shows the spinner again.
                    Button(onClick = { reload++ }) { Text("Try again") }
                }
            }

            items == null -> {
                Column(Modifier.padding(pad).fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                }
            }

            // The earlier branch already handled null, so items is non-null here.
            items!!.isEmpty() -> {
                Column(
                    Modifier.padding(pad).fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "No Claude Code sessions were found on ${pc?.name ?: "that computer"}. Chats from the Claude app or claude.ai are kept by Anthropic and cannot be read from here.",
                        color = cs.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            else -> {
                // Trimming means a query of only spaces shows the whole list, and surrounding
                // spaces never block a match.
                val q = find.trim()
                // Matching is a case-insensitive substring test on the title or the folder; for
                // example, the query "api" matches a folder such as "/home/u/Api-server".
                val visible = if (q.isEmpty()) items!! else items!!.filter { i ->
                    i.title.contains(q, ignoreCase = true) ||
                        i.dir.contains(q, ignoreCase = true)
                }
                LazyColumn(
                    Modifier.padding(pad).fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The fixed keys for the header rows give them a stable identity while the
                    // session rows below change with the filter.
                    item(key = "intro") {
                        Text(
                            "These are Claude Code sessions found on your PC — it made the edit and wrote the `.jsonl` it makes for every session. Resuming one continues that same conversation in PocketCrew, which writes a note for Claude Code to read, so changes flow both ways. Chats in the Claude app or on claude.ai cannot be seen from here, because Anthropic does not offer them.",
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 4.dp),
                        )
                    }
                    item(key = "find") {
                        OutlinedTextField(
                            value = find,
                            onValueChange = { find = it },
                            label = { Text("Find a session") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // Each key joins project and id; LazyColumn rejects duplicate keys, so this
                    // pair must be unique across the list.
                    items(visible, key = { "${it.project}/${it.id}" }) { it ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = cs.surfaceContainerHigh,
                            onClick = { picked = it },
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    it.title,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                val folder = it.dir
                                // relTime may return a blank string, in which case only the folder
                                // is shown without the separator.
                                val age = relTime(it.updated)
                                Text(
                                    if (age.isBlank()) folder else "$folder · $age",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = cs.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // This can only happen when the filter removes everything, because an empty
                    // full list is handled by an earlier branch.
                    if (visible.isEmpty()) {
                        item(key = "none") {
                            Text("No sessions match.", color = cs.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }

    // Details of the picked session, read from the computer that holds it.
    val open = picked
    // Copying into locals lets the null check smart-cast them for the whole block and for the
    // lambdas launched from it.
    val target = pc
    if (open != null && target != null) {
        // remember(open) resets the detail, error, switch and busy state whenever a different
        // session is picked.
        var detail by remember(open) { mutableStateOf<ClaudeWork.Detail?>(null) }
        var failed by remember(open) { mutableStateOf<String?>(null) }
        var inform by remember(open) { mutableStateOf(true) }
        var busy by remember(open) { mutableStateOf(false) }

        // Keyed on the picked item, so picking another session cancels this read and starts a new
        // one; closing the sheet cancels it too.
        LaunchedEffect(open) {
            try {
                detail = ClaudeWork.On(target).read(open)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed = e.message ?: "Couldn't read that session"
            }
        }

        // Dismissing clears picked, which removes the sheet on the next composition and cancels
        // the read effect.
        ModalBottomSheet(
            onDismissRequest = { picked = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = cs.surfaceContainer,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    open.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                val d = detail
                // failed is checked before the detail, so an error is shown instead of a spinner
                // that would never finish.
                when {
                    failed != null -> Text(failed!!, color = cs.error)

                    d == null -> CircularProgressIndicator()

                    else -> {
                        // Example: a folder "/work/app" with 14 turns, 3 changed files and a
                        // non-blank age gives "/work/app" on one line and "14 turns · 3 files
                        // changed by … · age" on the next; with 0 files the middle part is left
                        // out.
                        Text(
                            "${d.dir}\n${d.turns} turns" +
                                (if (d.files > 0) " · ${d.files} files changed by Claude" else "") +
                                (relTime(d.updated).let { if (it.isBlank()) "" else " · $it" }),
                            color = cs.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text("Keep Claude Code informed", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    "After each turn PocketCrew writes what it did in this folder to .pocketcrew/handoff.md, and CLAUDE.local.md tells Claude Code to read it. Claude's own session files are never changed.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = cs.onSurfaceVariant,
                                )
                            }
                            Switch(checked = inform, onCheckedChange = { inform = it })
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // busy disables the button while the coroutine runs, so a second tap
                            // cannot start a second session for the same pick.
                            Button(
                                onClick = {
                                    busy = true
                                    scope.launch {
                                        // Runs in the screen's coroutine scope, so the work goes
                                        // on after the sheet closes but is cancelled when the
                                        // screen leaves composition.
                                        try {
                                            // Opens a chat in that folder on the computer and links the
                                            // Claude Code conversation into it (with the inform choice).
                                            val (chat, dir) = ClaudeWork.On(target).carryOn(open, d.dir, inform)
                                            // picked is cleared before navigating so the sheet is
                                            // gone when onSession opens the new chat, on that computer.
                                            picked = null
                                            Elsewhere.goTo(app, target.id) { onSession(chat, dir) }
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            // showSnackbar suspends until the snackbar is
                                            // dismissed or times out, so the finally block and the
                                            // reset of busy run only after that.
                                            snack.showSnackbar(e.message ?: "Could not create a session")
                                        } finally {
                                            busy = false
                                        }
                                    }
                                },
                                enabled = !busy,
                            ) {
                                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Send a message")
                            }
                            TextButton(onClick = { picked = null }) { Text("Cancel") }
                        }

                        // The heading appears only when there are turns to show below it.
                        if (d.tail.isNotEmpty()) {
                            Text("How it ended", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                        }
                        // At most the last eight turns are shown, each cut to ten lines; user
                        // turns get a different shade from replies.
                        for (t in d.tail.takeLast(8)) {
                            Surface(
                                Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = if (t.user) cs.surfaceContainerHighest else cs.surfaceContainerHigh,
                            ) {
                                Column(Modifier.padding(10.dp)) {
                                    Text(
                                        if (t.user) "You" else "Claude",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = cs.onSurfaceVariant,
                                    )
                                    Text(
                                        t.text,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 10,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
