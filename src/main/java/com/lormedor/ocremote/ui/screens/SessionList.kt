package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.ui.components.Dot
import com.lormedor.ocremote.ui.components.EmptyState
import com.lormedor.ocremote.ui.components.relTime
import com.lormedor.ocremote.ui.theme.OC

/**
 * The project's chats, with a warning on top while the folder is not isolated. Isolate reports
 * through [onIsolate]; [isolating] shows its progress.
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
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (isolated == false) item(key = "isolation") {
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = OC.extra.warnBg,
                border = BorderStroke(1.dp, OC.extra.warn.copy(alpha = 0.45f)),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Not isolated — AI can reach the whole server", color = OC.extra.warn, style = MaterialTheme.typography.labelLarge)
                    if (atHome) Text(
                        "This is the server's home folder. Make a folder for each project so the AI stays inside it.",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    ) else Button(onClick = { onIsolate(true) }, enabled = !isolating) {
                        Text(if (isolating) "Isolating…" else "Isolate this folder")
                    }
                }
            }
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
