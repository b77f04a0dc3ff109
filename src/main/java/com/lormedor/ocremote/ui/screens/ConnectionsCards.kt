package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.data.ActiveComputer
import com.lormedor.ocremote.local.LocalRuntime

/** "Where the agents run": this phone and the linked computers; tapping one switches to it. */
@Composable
internal fun ComputersCard(onSelect: (String) -> Unit, onShared: () -> Unit, onRemote: () -> Unit) {
    val app = App.instance
    val cfg by app.store.config.collectAsState()
    val current by app.store.computer.collectAsState()
    var computers by remember { mutableStateOf<List<LinkedComputer>?>(null) }
    LaunchedEffect(Unit) { computers = runCatching { app.cloud.computers() }.getOrNull().orEmpty() }
    val onPhone = LocalRuntime.isLocalUrl(cfg?.url)
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(vertical = 8.dp)) {
            if (app.local.installed) PlaceRow(Icons.Rounded.PhoneAndroid, "This phone", "OpenCode on this phone", onPhone) {
                if (!onPhone) { app.backToPhone(); onSelect("Agents now run on this phone") }
            }
            computers?.forEach { c ->
                val selected = current?.id == c.id
                PlaceRow(Icons.Rounded.Computer, c.name, if (c.online) c.platform else "Offline", selected) {
                    if (!selected) {
                        app.switchServer { app.store.useComputer(c.id, c.name, c.url, c.key) }
                        onSelect("Agents now run on ${c.name}")
                    }
                }
            }
            if (computers?.isEmpty() == true && !app.cloud.signedIn) Text(
                "Sign in to the cloud in Settings to see your computers.",
                Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton(onClick = onShared) { Text("Shared files") }
                TextButton(onClick = onRemote) { Text("Remote access") }
                TextButton(onClick = { app.openRoute.value = "connectors" }) { Text("Connectors") }
            }
        }
    }
}

@Composable
private fun PlaceRow(icon: ImageVector, title: String, text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (selected) Icon(Icons.Rounded.CheckCircle, "In use", tint = MaterialTheme.colorScheme.primary)
    }
}

/** Shown instead of the provider keys while the server can't be reached. */
@Composable
internal fun OfflineCard(onPhone: Boolean, computer: ActiveComputer?, onLocal: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            when {
                onPhone -> "OpenCode on this phone isn't running."
                computer != null -> "${computer.name} can't be reached right now."
                else -> "The server can't be reached right now."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Text("Provider keys can be added once it answers.", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (onPhone) TextButton(onClick = onLocal) { Text("Open this phone's server") }
    }
}

/** How to give each chat its own job. */
@Composable
internal fun TaskList(onSettings: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(
            "Open a project and start a chat for each task.",
            "Pick the model and agent at the top of each chat.",
            "Chats keep working while you switch between them.",
        ).forEachIndexed { i, t -> Text("${i + 1}. $t", style = MaterialTheme.typography.bodyMedium) }
        TextButton(onClick = onSettings) { Text("Defaults in Settings") }
    }
}
