package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.local.LocalRuntime
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Writes the session's export JSON into the rootfs import directory.
 */
fun cloudAccountRestoreToPhone(rt: LocalRuntime, s: CloudSession, export: JsonObject) {
    val dir = File(rt.rootfs, "root/.ocr-import")
    val f = File(dir, "${s.info.id}.json")
    // Canonical paths resolve ".." and symlinks, so an id like "../x" fails here instead of
    // writing outside dir.
    require(f.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath())) {
        "Session id does not resolve inside the import directory"
    }
    f.parentFile?.mkdirs()
    f.writeText(export.toString())
}
