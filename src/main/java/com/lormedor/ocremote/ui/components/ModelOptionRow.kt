/*
 * Draws one model choice as row content. A weighted column shows the model's name, an image icon
 * when the model sees images, and the model id below. A check mark follows when the row is
 * selected. The on flag also switches the name colour.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.data.ModelOption

internal class ModelOptionRow(
    private val on: Boolean,
    private val cs: ColorScheme,
    private val m: ModelOption,
) {
    @Composable
    operator fun RowScope.invoke() {
                // Weight 1f gives the column all width left over, which pushes the check icon to
                // the row's end.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            m.name,
                            color = if (on) cs.onPrimaryContainer else cs.onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Only models with the vision flag get the small 14 dp image marker.
                        if (m.vision) {
                            Icon(
                                Icons.Rounded.Image,
                                contentDescription = "Sees images",
                                modifier = Modifier.padding(start = 6.dp).size(14.dp),
                                tint = cs.primary,
                            )
                        }
                    }
                    // The model id from the option's ref sits under the name in smaller, muted
                    // text.
                    Text(
                        m.ref.modelId,
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurfaceVariant,
                    )
                }
                // The check has no content description, so screen readers do not announce it.
                if (on) {
                    Icon(Icons.Rounded.Check, contentDescription = null, tint = cs.primary)
                }
    }
}
