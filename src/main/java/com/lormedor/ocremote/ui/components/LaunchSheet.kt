/*
 * Shows a bottom sheet that gathers a task prompt, a set of agents and an optional model for one
 * directory, then hands them to the shared state's launch call. The agent rows and the model names
 * come from that directory's metadata. Main agents and subagent mentions share one picked list,
 * and subagents are kept there as "@name" keys. On launch, each picked entry becomes a
 * LaunchTarget and the call runs in a coroutine, reporting the sessions through onLaunched or a
 * message through onError. A separate model sheet opens when the model pill is tapped.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.AgentInfo
import com.lormedor.ocremote.data.LaunchTarget
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.data.SessionInfo

import kotlinx.coroutines.launch

/** Start a task: pick one or more agents → N parallel sessions (one per agent). */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LaunchSheet(
    dir: String,
    onDismiss: () -> Unit,
    onEmptySession: () -> Unit,
    onLaunched: (List<SessionInfo>) -> Unit,
    onError: (String) -> Unit,
) {
    val st = App.instance.state
    // This is null until metadata for this directory is loaded, so every use below has a fallback.
    val meta = st.meta.collectAsStateWithLifecycle().value[dir]
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    var prompt by remember { mutableStateOf("") }
    // Selected main agents, plus "@name" entries for subagent mentions (always via Build).
    val picked = remember { mutableStateListOf("build") }
    // The starting model is rebuilt from the last model kept in the store. A null model means no
    // override, and the pill then reads "Agent default".
    var model by remember { mutableStateOf(ModelRef.parse(App.instance.store.lastModel)) }
    var pickModel by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Internal agents are dropped before the split, so they appear in neither row.
    val agents = (meta?.agents ?: emptyList()).filter { !it.internal }
    // With no selectable agents, including while meta is null, a lone "build" pill is offered, so
    // the default "build" pick can still be seen and toggled off.
    val mains = agents.filter { it.selectable }.ifEmpty { listOf(AgentInfo("build", null, "primary", false)) }
    // Agents that are also selectable are left out here, so no agent shows in both rows.
    val subagents = agents.filter { it.isSubagent && !it.selectable }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(true),
        containerColor = cs.surfaceContainer) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding()
                .padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Launch agents", style = MaterialTheme.typography.titleLarge)
            Text("Pick one or more agents. Each gets its own session with this task and they work in parallel — watch them on the Activity screen.",
                color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(value = prompt, onValueChange = { prompt = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                label = { Text("Task") },
                placeholder = { Text("What should the agents do?") },
                maxLines = 8, minLines = 3)

            Text("Main agents", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                mains.forEach { a ->
                    val on = a.name in picked
                    Pill(a.name, if (on) Icons.Rounded.Check else null,
                        bg = if (on) agentColor(a.name).copy(alpha = .22f) else cs.surfaceContainerHighest,
                        fg = if (on) agentColor(a.name) else cs.onSurface) {
                        // Adding appends to the end, so the picked order, and the order of launch
                        // targets, follows the order of taps.
                        if (on) picked.remove(a.name) else picked.add(a.name)
                    }
                }
            }

            if (subagents.isNotEmpty()) {
                Text("Subagents (run via Build with @mention)", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The same prefix is written out as a literal "@" when the targets are built,
                    // so the two must match.
                    val token = "@"
                    subagents.forEach { a ->
                        val key = token + a.name
                        // The "@" key lets a subagent be tracked apart from a main agent with the
                        // same bare name.
                        val on = key in picked
                        Pill("$token${a.name}", if (on) Icons.Rounded.Check else null,
                            bg = if (on) agentColor(a.name).copy(alpha = .22f) else cs.surfaceContainerHighest,
                            fg = if (on) agentColor(a.name) else cs.onSurface) {
                            if (on) picked.remove(key) else picked.add(key)
                        }
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Model", style = MaterialTheme.typography.labelLarge)
                // The label falls back in order: the provider's display name for the model, then
                // the raw modelId, then "Agent default" when the model is null.
                Pill(meta?.providers?.nameOf(model) ?: (model?.modelId ?: "Agent default"), Icons.Rounded.AutoAwesome) { pickModel = true }
                // Clearing sets the model back to null, so launch gets no model override.
                if (model != null) TextButton({ model = null }) { Text("Clear") }
            }

            Button({
                // Setting busy first disables the button at once, because enabled also checks
                // !busy, so a second tap can't start another launch while this one runs.
                busy = true
                // For example, picked ["build", "@review"] gives LaunchTarget(agent = "build") and
                // LaunchTarget(agent = "build", mention = "review").
                val targets = picked.map { p ->
                    if (p.startsWith("@")) LaunchTarget(agent = "build", mention = p.removePrefix("@"))
                    else LaunchTarget(agent = p)
                }
                scope.launch {
                    // The prompt is trimmed before it is sent. busy is reset only on failure, so
                    // the button comes back for a retry; after a success it stays disabled.
                    runCatching { st.launch(dir, prompt.trim(), targets, model) }
                        .onSuccess { onLaunched(it) }
                        .onFailure { onError(it.message ?: "Couldn't launch"); busy = false }
                }
            }, Modifier.fillMaxWidth(), enabled = prompt.isNotBlank() && picked.isNotEmpty() && !busy) {
                // While busy, a spinner takes the place of the icon and label.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else {
                    Icon(Icons.Rounded.RocketLaunch, null, Modifier.size(18.dp))
                    // With 3 picks this reads "Launch 3 agents in parallel". The leading spaces
                    // keep the text apart from the icon.
                    Text(if (picked.size > 1) "  Launch ${picked.size} agents in parallel" else "  Launch")
                }
            }
            // This skips the prompt and the picks and only calls the caller's callback.
            OutlinedButton(onEmptySession, Modifier.fillMaxWidth()) { Text("Start an empty session") }
        }
    }
    // The model sheet is drawn outside the bottom sheet. Picking a model sets it and closes the
    // sheet, and dismissing keeps the previous model.
    if (pickModel) ModelSheet(meta?.providers?.models ?: emptyList(), model, onPick = { model = it; pickModel = false }, onDismiss = { pickModel = false })
}
