package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.ui.components.Dot
import com.lormedor.ocremote.ui.components.EmptyState
import com.lormedor.ocremote.ui.components.relTime

/**
 * The project's chats, with the isolation warning card on top while [directory] is not isolated. The
 * card isolates it, reporting its progress through [onIsolate]; [isolating] shows it.
 */
@Composable
internal fun SessionList(
    list: List<SessionInfo>,
    waiting: Set<String>,
    statuses: Map<String, String>,
    isolated: Boolean?,
    isolating: Boolean,
    atHome: Boolean,
    loading: Boolean,
    onSession: (String) -> Unit,
    onMenu: (SessionInfo) -> Unit,
    onIsolate: (Boolean) -> Unit,
    snack: SnackbarHostState,
    directory: String,
) {
    val scope = rememberCoroutineScope()
    // The card hides itself once its isolation succeeds; a new answer from the screen starts it again.
    val isolatedState = remember(isolated) { mutableStateOf(isolated != false) }
    // The progress lives in the screen: the card reads it and reports it through onIsolate.
    val isolatingState = object : MutableState<Boolean> {
        override var value: Boolean
            get() = isolating
            set(v) = onIsolate(v)
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = { value = it }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (!isolatedState.value) item(key = "isolation") {
            IsolationWarningItem(atHome, scope, App.instance.state, directory, isolatedState, isolatingState, snack)
        }
        if (list.isEmpty()) item(key = "empty") {
            Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                if (loading) CircularProgressIndicator()
                else EmptyState(Icons.AutoMirrored.Rounded.Chat, "No chats here yet", "Start one with New chat.")
            }
        }
        items(list, key = { it.id }) { s ->
            val status = statuses[s.id]
            val busy = status == "busy" || status == "retry"
            val asks = s.id in waiting
            SessionItem(
                s,
                if (asks) Dot.Attention else if (busy) Dot.Busy else null,
                s.title,
                if (asks) "Waiting for you" else if (busy) "Working…" else "",
                relTime(s.updated),
                if (s.files > 0) "+${s.additions} −${s.deletions}" else "",
                OpenSession(onSession, s),
                Modifier.animateItem(),
                Icons.AutoMirrored.Rounded.Chat,
                asks,
                { onMenu(s) },
            )
        }
    }
}
