package com.lormedor.ocremote.cloud

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

// Copies picked files into the share folder. Each copy is written to a part
// file first and renamed when complete, so a partial copy never appears under
// its final name.
private fun importUris(uris: List<Uri>): Int {
    val root = FileShare.folder() ?: return 0
    root.mkdirs()
    var ok = 0
    for (uri in uris) {
        // A failing item, such as an unreadable stream, is skipped uncounted; the rest still
        // import.
        runCatching {
            val name = FileShare.ctx.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment?.substringAfterLast('/')
                ?: "file"
            // Example: "..notes." becomes "_..notes", so the final name never starts with a dot.
            val clean = FileShare.BAD.replace(name, "_").trim().trimEnd('.')
                .ifBlank { "file" }
                .let { if (it.startsWith(".")) "_$it" else it }
            val out = FileShare.freeFile(root, clean)
            // dot-named part file, renamed to out when done
            val tmp = File(root, ".${out.name}.${System.nanoTime()}.part")
            FileShare.ctx.contentResolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            } ?: error("unreadable")
            tmp.setLastModified(System.currentTimeMillis() - 5_000)
            // A failed rename deletes the part file and the item is not counted.
            if (tmp.renameTo(out)) ok++ else tmp.delete()
        }
    }
    FileShare.refresh()
    if (ok > 0) FileShare.request()
    return ok
}
