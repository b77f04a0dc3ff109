/*
 * Draws one row for a shared file: an icon, its relative path, a size-and-age line, and share and
 * remove buttons. Sharing copies the file on the IO dispatcher into the cache's share folder,
 * wraps the copy in a content URI and opens a chooser, all in the caller's scope. Any failure
 * other than cancellation becomes a snackbar. Removing only writes the item into removeTarget,
 * which the caller owns.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Share
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

@Composable
internal fun SharedFileRow(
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
    Icon(Icons.AutoMirrored.Rounded.InsertDriveFile, null, tint = scheme.primary)
    // Weight 1f gives the text all the width the icon and buttons leave, so a long path is
    // ellipsized rather than pushing the buttons out.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            item.rel, style = MaterialTheme.typography.bodyLarge,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // For example, 1536 bytes shows "1.5 KB · " followed by relTime's text for the modified
        // time.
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

/** Size in B, KB, MB or GB with one decimal. */
private fun sizeText(n: Long): String = when {
    // Below 1024 the raw count shows, e.g. 512 gives "512 B". The 1024L products keep the bounds
    // in Long.
    n < 1024 -> "$n B"
    // Rounding can reach the next unit's bound: 1048575 bytes prints "1024.0 KB". format uses the
    // default locale, so the decimal mark may be a comma.
    n < 1024L * 1024 -> "%.1f KB".format(n / 1024.0)
    n < 1024L * 1024 * 1024 -> "%.1f MB".format(n / (1024.0 * 1024))
    else -> "%.1f GB".format(n / (1024.0 * 1024 * 1024))
}

/** Hands the file to another app: copied into the cache's share folder, which the FileProvider serves. */
private fun openItemAction(item: FileShare.Item, context: Context, scope: CoroutineScope, snackbar: SnackbarHostState) {
    scope.launch {
        try {
            // If the lookup returns null, the coroutine ends with no message.
            val src = FileShare.file(item.rel) ?: return@launch
            val out = withContext(Dispatchers.IO) {
                // mkdirs creates the folder on first use. copyTo with overwrite true replaces an
                // earlier copy of the same name.
                File(File(context.cacheDir, "share").apply { mkdirs() }, src.name).also { src.copyTo(it, true) }
            }
            // getUriForFile throws when no provider with this authority covers the file. The catch
            // below turns that into a snackbar.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", out)
            // The MIME type comes from the resolver, or octet-stream if it has none. The read
            // grant lets the receiving app open the URI.
            val send = Intent(Intent.ACTION_SEND)
                .setType(context.contentResolver.getType(uri) ?: "application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            context.startActivity(Intent.createChooser(send, src.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops the coroutine instead of showing
            // a snackbar.
            throw e
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Couldn't open ${item.rel}")
        }
    }
}

/** Asks before removing: the screen shows the confirmation for [removeTarget]. */
private fun removeItemAction(item: FileShare.Item, removeTarget: MutableState<FileShare.Item?>) {
    removeTarget.value = item
}

@Composable
private fun shareIcon(scheme: ColorScheme) = Icon(Icons.Rounded.Share, "Share", tint = scheme.primary)

@Composable
private fun deleteIcon(scheme: ColorScheme) = Icon(Icons.Rounded.Delete, "Remove", tint = scheme.onSurfaceVariant)
