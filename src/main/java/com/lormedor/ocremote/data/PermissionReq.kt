/*
 * Parses a permission-request JSON object into an immutable record. It accepts two shapes: one
 * keyed by "permission" and a legacy one keyed by "type". Absent keys get default values instead
 * of nulls, and the title falls back to a fixed phrase chosen by kind.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

data class PermissionReq(
    val id: String,
    val sessionId: String,
    val kind: String,            // permission key: bash, edit, webfetch, ...
    val title: String,           // title from the server, or a default chosen by kind
    val patterns: List<String>,
    val detail: String?,         // command / filepath / url when known
    val legacy: Boolean,
    val directory: String?,      // project directory the request belongs to
    val created: Long,
) {
    companion object {
        fun parse(o: JsonObject, directory: String?): PermissionReq {
            // Legacy means the object has "type" but no "permission"; an object with both counts
            // as the current shape.
            val legacy = o.containsKey("type") && !o.containsKey("permission")
            val kind = o.s("permission") ?: o.s("type") ?: "permission"
            val meta = o.o("metadata")
            // Detail takes the first metadata string found, in the order command, filepath,
            // filePath, path, url, and is null when metadata is absent.
            val detail = meta?.s("command") ?: meta?.s("filepath") ?: meta?.s("filePath")
                ?: meta?.s("path") ?: meta?.s("url")
            val title = o.s("title") ?: when (kind) {
                "bash" -> "Run a shell command"
                "edit" -> "Edit files"
                "write" -> "Write a file"
                "webfetch" -> "Fetch a web page"
                "external_directory" -> "Access a folder outside the project"
                "doom_loop" -> "Agent is repeating itself — continue?"
                else -> "Allow \"$kind\""
            }
            // A missing id or sessionID becomes an empty string, and a missing time.created falls
            // back to the current clock.
            return PermissionReq(
                id = o.s("id") ?: "",
                sessionId = o.s("sessionID") ?: "",
                kind = kind,
                title = title,
                patterns = (o["patterns"] ?: o["pattern"]).strList(),
                detail = detail,
                legacy = legacy,
                directory = directory,
                created = o.o("time")?.l("created") ?: System.currentTimeMillis(),
            )
        }
    }
}
