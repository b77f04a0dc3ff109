/*
 * Renders a Compose panel for an AI agent from one AgentState snapshot, stacking up to three kinds
 * of sections: a busy row with a spinner, a status line and Stop; the agent's text; and one row
 * per pending ask with Allow and Deny. Every button hands its action to act together with the
 * session, coroutine scope, kick channel and snackbar host. The two ask buttons also bump the
 * shared aiWatch counter, and aiAuto, read during composition, decides whether computer_use asks
 * are listed at all.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.cloud.RemoteControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * The constructor captures the snapshot plus the holders needed to send actions; aiAuto and
 * aiWatch are state objects shared with whoever created this panel, so changes here are seen
 * there.
 */
internal class AiPanelContent(
    private val st: RemoteControl.AgentState,
    private val cs: ColorScheme,
    private val chat: String?,
    private val session: RemoteControl.Session, private val scope: CoroutineScope, private val kick: Channel<Unit>,
    private val snack: SnackbarHostState, private val aiAuto: MutableState<Boolean>, private val aiWatch: MutableIntState,
) {

    /**
     * The operator invoke lets a caller draw the panel by calling the instance like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        // Each section appears only when its condition holds, so an idle agent with blank text and
        // no asks leaves just an empty padded column.
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Spinner, what the AI is doing now, and Stop.
            if (st.busy) {
                // The spinner, status label and Stop share one vertically centred row spaced 8dp
                // apart.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    // A blank doing value falls back to "Working…"; weight(1f) gives the label
                    // only the width left over, so Stop keeps its size and long status text is cut
                    // to one ellipsized line.
                    Text(
                        st.doing.ifBlank { "Working…" },
                        modifier = Modifier.weight(1f),
                        color = cs.primary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                    // Stop appears only when a chat id exists, since stopChatAction is built from it.
                    if (chat != null) TextButton(onClick = {
                        act(session, scope, kick, snack, "Told the AI to stop.", stopChatAction(chat))
                    }) { Text("Stop") }
                }
            }
            // Text made only of whitespace counts as blank, so no empty block is drawn.
            if (st.text.isNotBlank()) {
                Text(
                    st.text, overflow = TextOverflow.Ellipsis, maxLines = 6,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
            // "It asks" items. When auto-allow is on, the "computer_use" asks are hidden.
            st.asks.filter { !(aiAuto.value && it.kind == "computer_use") }.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A computer_use ask gets a fixed heading in place of its title; this row
                    // exists only while aiAuto is off, since the filter drops such asks otherwise.
                    val head = if (a.kind == "computer_use") "use the mouse and keyboard" else a.title
                    // A null detail adds nothing, so title "Open file" with detail "a.txt" reads
                    // "It asks: Open file — a.txt", while without detail it reads "It asks: Open
                    // file".
                    Text(
                        "It asks: $head${a.detail?.let { " — $it" } ?: ""}",
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                    // Allow sends allowAsk for this ask, then raises aiWatch by one, so every
                    // answer changes the counter even when two taps land on the same ask.
                    TextButton(onClick = {
                        act(session, scope, kick, snack, block = allowAsk(a))
                        aiWatch.intValue = aiWatch.intValue + 1
                    }) { Text("Allow") }
                    // Deny sends denyAsk instead of allowAsk, and raises aiWatch exactly as
                    // Allow does.
                    TextButton(onClick = {
                        act(session, scope, kick, snack, block = denyAsk(a))
                        aiWatch.intValue = aiWatch.intValue + 1
                    }) { Text("Deny") }
                }
            }
        }
    }
}
