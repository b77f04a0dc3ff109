/*
 * Lays out an empty or failed view as a horizontally centred column of icon, title, optional
 * message and optional action, evenly spaced.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Centered icon, title and message for an empty or failed view, with an optional action below. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val cs = MaterialTheme.colorScheme
    // The caller's modifier comes before the 32 dp padding, so any size it sets includes that
    // padding.
    Column(
        modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no content description, so accessibility services skip it and rely on the
        // title.
        Icon(icon, null, Modifier.size(48.dp), tint = cs.primary)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A blank message is left out, so no empty gap appears in the spacing.
        if (message.isNotBlank()) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // A null action adds nothing below the message.
        action?.invoke()
    }
}
