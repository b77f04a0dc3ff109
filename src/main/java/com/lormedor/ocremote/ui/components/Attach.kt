/*
 * Renders attachment previews for a chat composer and message list. AttachmentStrip lays out one
 * row of removable previews for queued attachments, followed by spinner tiles whose count comes
 * from the caller's loading value. Removal is only reported through onRemove, so the caller must
 * update items for a tile to disappear. SentImage decodes a data URL into a bitmap in a coroutine
 * and falls back to a Pill until that succeeds.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/** Compact byte size, e.g. 2.3 MB / 12 KB. */
internal fun humanSize(n: Int): String =
    if (n >= 1024 * 1024) String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024))
    else if (n >= 1024) "${n / 1024} KB" else "$n B"

/**
 * Pending attachments strip: items with a thumbnail -> 64dp thumb, others -> compact icon card
 * with ellipsized name + size, each with a small remove button; plus spinner tiles for
 * in-flight loads. Shows nothing when there are no items and nothing loading.
 */
@Composable
fun AttachmentStrip(items: List<PendingAttachment>, loading: Int, onRemove: (PendingAttachment) -> Unit) {
    // Returning early avoids emitting the padded Row, which would otherwise reserve 12dp of blank
    // space above the input.
    if (items.isEmpty() && loading == 0) return
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(start = 12.dp, top = 12.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Real items are emitted before the spinner tiles, so in-flight loads always appear at the
        // end of the strip.
        for (it in items) {
            Box(contentAlignment = Alignment.TopStart) {
                // Copying the property into a local val lets the null check smart-cast it for
                // Image.
                val thumb = it.thumb
                if (thumb != null) {
                    Image(
                        bitmap = thumb,
                        contentDescription = it.name,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = cs.surfaceContainerHighest,
                        border = BorderStroke(1.dp, cs.outlineVariant),
                    ) {
                        // The 200dp width cap makes a long file name ellipsize instead of widening
                        // the card.
                        Row(
                            Modifier.padding(horizontal = 10.dp, vertical = 10.dp).sizeIn(maxWidth = 200.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.Description, null, Modifier.size(20.dp), tint = cs.primary)
                            // The 14dp end padding keeps the name and size text clear of the 20dp
                            // remove button that overlays the card's top-right corner.
                            Column(Modifier.padding(start = 8.dp, end = 14.dp)) {
                                Text(it.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Sizes of 1 MB and up get one decimal, while KB values are
                                // truncated by integer division. For example, 1536 gives "1 KB"
                                // and 1572864 gives "1.5 MB".
                                Text(humanSize(it.bytes), style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
                            }
                        }
                    }
                }
                // This Surface is declared after the preview inside the same Box, so it draws on
                // top. It is aligned to the corner of whichever preview set the Box's size.
                Surface(
                    onClick = { onRemove(it) },
                    modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(20.dp),
                    shape = CircleShape,
                    color = cs.inverseSurface,
                ) { Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Close, contentDescription = "Remove", modifier = Modifier.size(13.dp), tint = cs.inverseOnSurface) } }
            }
        }
        // One 64dp placeholder is drawn per pending load, matching the thumbnail size so the row
        // height stays steady.
        repeat(loading) {
            Box(Modifier.size(64.dp).background(cs.surfaceContainerHighest, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * A sent image attachment rendered inline, decoded off the main thread from its data URL.
 * While loading, or when it can't be decoded, a Pill with the name is shown instead.
 * Bounded with sizeIn so a tall portrait can't blow up the layout. name null -> generic "image".
 */
@Composable
fun SentImage(url: String, name: String?) {
    // Keying on url cancels the decode coroutine and starts a new one whenever the URL changes.
    val bmp = produceState<ImageBitmap?>(initialValue = null, url) {
        // Decoding runs on Dispatchers.Default to keep the CPU-bound work off the main thread.
        // Whatever decodeDataUrl returns, including null, becomes the state value.
        value = withContext(Dispatchers.Default) { AttachLoader.decodeDataUrl(url) }
    }.value
    if (bmp != null) {
        // Both width and height are capped at 220dp. Crop then fills that bounded area, trimming
        // the overflow of tall or wide images rather than letterboxing them.
        Image(
            bitmap = bmp,
            contentDescription = name,
            modifier = Modifier.widthIn(max = 220.dp).sizeIn(maxHeight = 220.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp)),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    } else {
        // The same fallback covers both a decode still in progress and one that yielded no bitmap.
        Pill(if (name == null) "image" else name)
    }
}
