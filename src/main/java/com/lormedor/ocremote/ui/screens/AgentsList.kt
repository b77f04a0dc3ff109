/*
 * Draws one fixed row for the built-in agent: an icon tile, a title with a description, and a
 * ready check mark. It holds no state and reads only the given colour scheme and the theme
 * typography, so its content never changes.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.ui.theme.OC

/** The agents list of Connections: the always-ready built-in agent row. */
@Composable
internal fun AgentsList(scheme: ColorScheme) {
    run {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The 44 dp tile puts the primary colour at 15 percent alpha behind a full-strength
            // primary icon. The icon has a null content description, so screen readers skip it as
            // decoration.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(scheme.primary.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Code, null, tint = scheme.primary) }
            // Weight 1 gives the text column all the width left after the tile and check mark.
            // This pushes the check mark to the row's end and lets long description text wrap
            // instead of overflowing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("OpenCode", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Built in · runs every chat, with any provider above, and starts sub-agents on its own",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
            // The check mark is shown without any condition, and its "Ready" description is what
            // accessibility services announce.
            Icon(
                Icons.Rounded.CheckCircle,
                "Ready",
                modifier = Modifier.size(20.dp),
                tint = OC.extra.success,
            )
        }
    }
}
