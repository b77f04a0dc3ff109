package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.GoUsage

/** Spinner while [loading], else the refresh icon. */
@Composable
fun RefreshIcon(loading: Boolean) {
    if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(Icons.Rounded.Refresh, "Refresh")
}

/** One bar per usage window. */
@Composable
fun GoUsageSummary(u: GoUsage, now: Long) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        u.windows.forEach { UsageBar(it, now) }
    }
}

/** Error text for an error-coloured card. */
@Composable
fun ErrorMessage(cs: ColorScheme, text: String) {
    Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall, color = cs.onErrorContainer)
}

/** Eye button that shows or hides a secret field. */
@Composable
fun VisibilityToggle(show: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        Icon(if (show) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, if (show) "Hide" else "Show")
    }
}

@Composable
fun SaveLabel(keyExisting: Boolean) = Text(if (keyExisting) "Update" else "Save")

@Composable
fun RemoveKeyLabel(cs: ColorScheme) = Text("Remove key", color = cs.error)

@Composable
fun ExternalLabel() {
    Text("Get a key")
    Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, Modifier.padding(start = 6.dp).size(16.dp))
}
