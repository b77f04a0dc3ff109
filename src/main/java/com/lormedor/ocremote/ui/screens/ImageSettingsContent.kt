/*
 * Renders the image settings section: a row naming the current image model with a Change button, a
 * divider, then a two-option choice of what happens when the chat model can't see images, plus a
 * hint for the chosen option. All displayed values come from the State objects handed to the
 * constructor, so reading their values inside Content makes the composition update when they
 * change. User actions only write outward: Change sets the picker flag, and a segment tap calls
 * app.store.setImageMode.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.data.ProvidersInfo

/**
 * Holds state handles rather than plain values, so Content always reads the current values when it
 * recomposes.
 */
class ImageSettingsContent(
    private val providers: ProvidersInfo?,
    private val imageModel: State<String?>,
    private val imagePicker: MutableState<Boolean>,
    private val app: App,
    private val imageMode: State<String>,
) {

    @Composable
    fun Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weight lets the text take all remaining width, which keeps the Change button at
            // the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Image model", style = MaterialTheme.typography.bodyLarge)
                val cur = imageModel.value
                // Chosen model's display name, else the first vision model as the automatic pick
                val label = when {
                    // When a model is chosen, its display name is used; the raw stored string is
                    // shown if providers is null or nameOf gives null.
                    cur != null -> providers?.nameOf(ModelRef.parse(cur)) ?: cur
                    providers == null -> "No image-capable model found"
                    else -> providers.visionModels.firstOrNull()?.let { "Auto: ${it.name}" }
                        ?: "No image-capable model found"
                }
                Text(
                    label,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only sets the flag to true and never resets it; it stays disabled until providers is
            // non-null.
            TextButton(
                onClick = { imagePicker.value = true },
                enabled = providers != null,
            ) { Text("Change") }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("When the chat model can't see images", style = MaterialTheme.typography.bodyLarge)
            // Each pair is the stored mode value and its label; the value is both written by the
            // button and compared against imageMode to mark the selection.
            val opts = listOf(
                "switch" to "Send to image model",
                "describe" to "Describe, then chat model",
            )
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // The index and list size go to itemShape, so the first and last buttons get the
                // outer rounded corners.
                opts.forEachIndexed { idx, (value, label) ->
                    SegmentedButton(
                        selected = imageMode.value == value,
                        onClick = { app.store.setImageMode(value) },
                        label = { Text(label) },
                        shape = SegmentedButtonDefaults.itemShape(index = idx, count = opts.size),
                    )
                }
            }
            // Any mode other than "switch", including an unknown value, shows the describe hint.
            Text(
                if (imageMode.value == "switch")
                    "Only the message with the image goes to the image model; the next ones go back to your chat model."
                else
                    "The image model writes a detailed description (all text, errors, layout) and your chat model answers using it. Slower, but the conversation stays on one model.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
