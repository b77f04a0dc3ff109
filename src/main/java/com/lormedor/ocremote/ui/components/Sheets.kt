package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.AgentInfo
import com.lormedor.ocremote.data.ModelOption
import com.lormedor.ocremote.data.ModelRef

/** Bottom sheet listing the models, grouped by provider; tapping one picks it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelSheet(models: List<ModelOption>, current: ModelRef?, onPick: (ModelRef) -> Unit, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cs.surfaceContainer) {
        Text("Model", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
        if (models.isEmpty()) {
            Text("No models yet. Add a provider key first.", Modifier.padding(20.dp), color = cs.onSurfaceVariant)
        }
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            models.groupBy { it.providerName }.forEach { (provider, list) ->
                item(key = "h_$provider") {
                    Text(provider, Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.labelLarge, color = cs.primary)
                }
                items(list, key = { it.ref.key }) { m ->
                    val on = m.ref == current
                    Surface(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).clickable { onPick(m.ref) },
                        shape = RoundedCornerShape(12.dp),
                        color = if (on) cs.primaryContainer else cs.surfaceContainer,
                    ) {
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            with(ModelOptionRow(on, cs, m)) { invoke() }
                        }
                    }
                }
            }
        }
    }
}

/** Bottom sheet listing the agents a chat can use; tapping one picks its name. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentSheet(agents: List<AgentInfo>, current: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cs.surfaceContainer) {
        Text("Agent", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            items(agents.filter { it.selectable && !it.internal }, key = { it.name }) { a ->
                val on = a.name == current
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(a.name) }.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        AgentBadge(a.name)
                        a.description?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant, maxLines = 2)
                        }
                    }
                    if (on) Icon(Icons.Rounded.Check, null, tint = cs.primary)
                }
            }
        }
    }
}
