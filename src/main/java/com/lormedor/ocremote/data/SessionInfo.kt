/*
 * Builds a SessionInfo from a session JSON object, turning absent fields into empty strings, zero
 * or null rather than failing.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

data class SessionInfo(
    val id: String,
    val title: String,
    val directory: String,
    val parentId: String?,
    val created: Long,
    val updated: Long,
    val additions: Int,
    val deletions: Int,
    val files: Int,
) {
    companion object {
        fun parse(o: JsonObject): SessionInfo {
            // Either object may be absent, and then each time or summary field below takes its
            // default.
            val t = o.o("time")
            val sum = o.o("summary")
            // updated falls back to created, so a time object holding only created 5 gives updated
            // 5; with no time object both are 0.
            return SessionInfo(
                id = o.s("id") ?: "",
                // Missing, blank or default titles show as "New session".
                title = o.s("title")?.takeIf { it.isNotBlank() && !isDefaultTitle(it) } ?: "New session",
                directory = o.s("directory") ?: "",
                parentId = o.s("parentID"),
                created = t?.l("created") ?: 0L,
                updated = t?.l("updated") ?: t?.l("created") ?: 0L,
                additions = sum?.l("additions")?.toInt() ?: 0,
                deletions = sum?.l("deletions")?.toInt() ?: 0,
                files = sum?.l("files")?.toInt() ?: 0,
            )
        }
    }
}
