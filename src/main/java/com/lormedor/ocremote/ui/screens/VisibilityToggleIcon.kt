/*
 * Draws the eye icon for a show/hide toggle from a shared Boolean state. It shows the crossed-out
 * eye and "Hide" while the value is true.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun VisibilityToggleIcon(show: MutableState<Boolean>) {
    // Reading show.value here makes the icon redraw when the state changes.
    Icon(
        if (show.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (show.value) "Hide" else "Show",
    )
}
