package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

/** A file or directory entry from the server's file tree. */
data class FileNode(
    val name: String,
    val path: String,
    /** Absolute path on the server's filesystem. */
    val absolute: String?,
    val isDir: Boolean,
    val ignored: Boolean,
) {
    companion object {
        fun parse(o: JsonObject): FileNode {
            // Name falls back to baseName of path when the server omits it.
            val name = o.s("name") ?: baseName(o.s("path") ?: "")
            // Path is rewritten only for Windows-style absolute paths, so other paths keep
            // backslashes.
            var path = o.s("path") ?: ""
            val absolute = o.s("absolute")
            // Normalise separators when the absolute path is a Windows path.
            if (absolute != null && isWinPath(absolute)) path = path.replace('\\', '/')
            // Only type "directory" counts as a directory; a missing ignored flag means false.
            return FileNode(
                name = name,
                path = path,
                absolute = absolute,
                isDir = o.s("type") == "directory",
                ignored = o.b("ignored") == true,
            )
        }
    }
}
