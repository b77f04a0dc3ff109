/*
 * Builds the connections screen, which reads four app-wide state flows and lays them out as
 * sections in one scrolling column. The flows are the event-stream state, the stored config, the
 * local runtime status and the selected computer. Because each is collected as Compose state, a
 * change in any of them recomposes the screen and can switch which card a section shows. The
 * provider section depends on the event-stream state, and the Command Code section depends on both
 * the config URL and the local runtime status. Messages that child cards report back are shown in
 * one shared snackbar host.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.ui.components.SectionLabel
import kotlinx.coroutines.launch

/**
 * Manage where the agents run, the AI providers that power them, and the agents
 * themselves (OpenCode, Command Code).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionsScreen(
    onBack: () -> Unit,
    onLocal: () -> Unit,
    onSettings: () -> Unit,
    onShared: () -> Unit = {},
    onRemote: () -> Unit = {},
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen's lifecycle is below STARTED.
    val app = App.instance
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val conn by app.events.state.collectAsStateWithLifecycle()
    val cfg by app.store.config.collectAsStateWithLifecycle()
    val status by app.local.status.collectAsStateWithLifecycle()
    // A null config is passed straight to isLocalUrl, so the result for "no config yet" depends on
    // that helper.
    val onPhone = LocalRuntime.isLocalUrl(cfg?.url)
    val computer by app.store.computer.collectAsStateWithLifecycle()

    // Keying on Unit runs the refresh once when the screen enters composition, not on every
    // recomposition, so the status shown is current on arrival.
    LaunchedEffect(Unit) { app.local.refresh() }

    // Scaffold padding is applied before verticalScroll so content starts below the top bar, while
    // the horizontal and bottom padding come after it and scroll with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Add as many as you like. Every chat picks its own model, and chats run at the same time — so each one can work as a separate agent on its own task.",
                color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

            SectionLabel("Where the agents run")
            // showSnackbar suspends, so each message is shown from the remembered coroutine scope
            // instead of directly inside the callback.
            ComputersCard(
                onSelect = { scope.launch { snack.showSnackbar(it) } },
                onShared = onShared,
                onRemote = onRemote,
            )

            // Provider keys can only be managed while the event stream is live.
            SectionLabel(computer?.let { "AI providers on ${it.name}" } ?: "AI providers")
            // Only the Live state shows the key editor; every other stream state falls through to
            // the offline card.
            if (conn == EventStream.State.Live) {
                ProviderKeyCard(onDone = { key -> scope.launch { snack.showSnackbar(key) } })
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = cs.surfaceContainer,
                ) {
                    // OfflineCard receives onPhone and the selected computer, so it can tailor its
                    // message and offer onLocal as a way to start the phone runtime.
                    OfflineCard(onPhone, computer, onLocal)
                }
            }

            SectionLabel("Agents")
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = cs.surfaceContainer,
            ) { AgentsList(cs) }

            // The card needs both a local URL and a Ready runtime; otherwise the hint text depends
            // on the selection, where a non-null computer means the user picked another machine.
            if (onPhone && status == LocalRuntime.Status.Ready) CommandCodeCard()
            else Text(
                if (computer != null) "Command Code is set up on this phone — switch back to \"This phone\" above to manage it."
                else "Command Code can be added when OpenCode runs on this phone.",
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // TaskList gets onSettings so task setup can jump to the settings screen.
            SectionLabel("Give each one a task")
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = cs.surfaceContainer,
            ) { TaskList(onSettings) }
        }
    }
}
