package com.lormedor.ocremote.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.cloud.FileShare
import com.lormedor.ocremote.ui.components.relTime
import kotlinx.coroutines.CoroutineScope

/**
 * One row per shared item: file icon, path with size and age, then open and remove buttons.
 */
@Composable
private fun SharedScreenItemRow(
    item: FileShare.Item,
    scheme: ColorScheme,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    removeTarget: MutableState<FileShare.Item?>,
) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    modifier = Modifier.padding(start = 14.dp, end = 2.dp, top = 6.dp, bottom = 6.dp),
) {
    // Null description: the icon is decorative, since the path text beside it names the item.
    Icon(Icons.AutoMirrored.Rounded.InsertDriveFile, null, tint = scheme.primary)
    // Weight 1 gives the text all width left after the icon and buttons, so the buttons stay at
    // the row's end.
    Column(modifier = Modifier.weight(1f)) {
        // Long paths are cut to one line with an ellipsis.
        Text(
            item.rel, style = MaterialTheme.typography.bodyLarge,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            "${sizeText(item.size)} · ${relTime(item.modified)}",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    IconButton({ openItemAction(item, context, scope, snackbar) }) {
        shareIcon(scheme)
    }
    IconButton({ removeItemAction(item, removeTarget) }) {
        deleteIcon(scheme)
    }
}
