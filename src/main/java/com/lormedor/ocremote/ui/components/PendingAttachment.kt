package com.lormedor.ocremote.ui.components

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import com.lormedor.ocremote.data.OutFile

// A staged file awaiting send. `bytes` is the raw decoded size.
//
// Large non-image files can be streamed as a real file part: a placeholder dataUrl
// is staged, and the real bytes stream from `source` at send.
// Imagery stays inline regardless of size.
data class PendingAttachment(
    val id: Long, val name: String, val mime: String, val dataUrl: String,
    val bytes: Int, val thumb: ImageBitmap?,
    // Streaming source (only when folderOnly). The real file bytes — the placeholder
    // `dataUrl` carries no content for these.
    val source: Uri? = null,
    val sourceName: String? = null,
    val sourceMime: String? = null,
    val sourceSize: Long = -1,
) {
    // Imagery always travels inline regardless of size. Everything else that is empty,
    // audio/video or larger than 8 MiB is folder-only.
    val folderOnly: Boolean get() = dataUrl.isEmpty() ||
        mime.startsWith("video/") || mime.startsWith("audio/") ||
        (!mime.startsWith("image/") && bytes > AttachLoader.MODEL_MAX)
    /**
     * Both the placeholder dataUrl and the source fields pass through together; an inline file
     * carries a null source and sourceSize -1, while a folder-only one carries no content in
     * dataUrl and relies on source for its bytes.
     */
    fun toOut() = OutFile(mime, name, dataUrl, source, sourceName, sourceMime, sourceSize)
}
