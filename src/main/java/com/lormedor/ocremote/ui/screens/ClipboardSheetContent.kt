/*
 * Shows a block of text in a padded column, or a placeholder line when the text is empty, plus a
 * button that copies the text to the clipboard. Invoking an instance draws the column. A tap
 * writes the clipboard first, then launches a coroutine in the given scope to show a confirmation
 * snackbar.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClipboardSheetContent(
    private val t: String,
    private val clip: ClipboardManager,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) {
    @Composable operator fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Display stops at eight lines with an ellipsis, but the button still copies the whole
            // string.
            Text(
                t.ifEmpty { "No text is copied on the computer." },
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 8,
                overflow = TextOverflow.Ellipsis,
            )
            // This uses the same emptiness test as the placeholder, so an empty string never
            // reaches the clipboard.
            if (t.isNotEmpty()) {
                TextButton(
                    onClick = {
                        clip.setText(AnnotatedString(t))
                        scope.launch { showCopiedMessage(snack) }
                    },
                    content = copyToPhoneLabel,
                )
            }
        }
    }
}

private val copyToPhoneLabel: @Composable RowScope.() -> Unit = { Text("Copy to phone") }

private suspend fun showCopiedMessage(snack: SnackbarHostState) {
    snack.showSnackbar("Copied to the phone")
}
