package com.lormedor.ocremote.design

import com.lormedor.ocremote.cloud.FileShare
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File

/** Save an export privately, to the shared folder if there is one, and optionally to the gallery. */
internal fun exportFile(
    file: String, bytes: ByteArray, gallery: Boolean,
    img: JsonObject, jpg: Boolean,
): DesignStore.Exported {
    // Private copy first: every export lives here.
    val out = within(File(DesignStore.root, "exports"), file)
    out.parentFile?.mkdirs()
    // within() throws before any write, so a rejected name leaves no file anywhere.
    out.writeBytes(bytes)
    // Then a copy in the shared folder, if one is available; failures are ignored.
    val filePath = runCatching {
        // With no shared folder, filePath stays null; write errors there also give null.
        val folder = FileShare.folder() ?: return@runCatching null
        val real = within(File(folder, "Designs"), file)
        real.parentFile?.mkdirs()
        real.writeBytes(bytes)
        real.path
    }.getOrNull()
    // ...and, if asked, a copy in the phone's gallery.
    val inGallery = if (gallery) runCatching {
        // A gallery failure is reported as false instead of failing the export.
        DesignStore.toGallery(file, bytes, if (jpg) "image/jpeg" else "image/png")
    }.getOrDefault(false) else false
    return DesignStore.Exported(
        "/root/Designs/exports/$file", out, filePath, inGallery,
        (img["width"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
        (img["height"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
        bytes.size.toLong(),
    )
}

/** The file [name] under [base]; the name must not lead outside [base]. */
private fun within(base: File, name: String): File {
    val f = File(base, name)
    // Canonical paths resolve ".." and symlinks, so names escaping base fail; one resolving to
    // base itself, like ".", fails too.
    require(f.canonicalFile.toPath().startsWith(base.canonicalFile.toPath()) &&
        f.canonicalFile != base.canonicalFile) {
        "$name is not a valid export file name."
    }
    return f
}
