/*
 * Draws a 15 dp icon driven by the caller's Boolean state: a copy glyph tinted with the theme's
 * onSurfaceVariant colour while false, and a check mark in the success tint while true.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.ui.theme.OC

/** Copy button icon of a code block; shows a check mark once the code was copied. */
@Composable
internal fun CodeCopyIcon(copied: MutableState<Boolean>) {
    // Reading copied.value here makes Compose redraw this icon whenever the state is flipped
    // elsewhere, and image and tint switch together.
    Icon(
        imageVector = if (copied.value) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
        contentDescription = "Copy code",
        modifier = Modifier.size(15.dp),
        tint = if (copied.value) OC.extra.success else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
