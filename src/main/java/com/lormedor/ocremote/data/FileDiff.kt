/*
 * Builds per-file change records from a JSON object, reading each field from an alternate key when
 * the first yields null.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

/** Per-file change entry. */
data class FileDiff(
    val file: String,
    val before: String?,
    val after: String?,
    /** Patch text, read from `patch` or else `diff`. */
    val patch: String?,
    val additions: Int,
    val deletions: Int,
    val status: String?,
) {
    companion object {
        /**
         * A null file falls back to the `path` entry, then to an empty string; null counts become
         * 0 after narrowing with toInt.
         */
        fun parse(o: JsonObject): FileDiff = FileDiff(
            file = o.s("file") ?: o.s("path") ?: "",
            before = o.s("before"),
            after = o.s("after"),
            patch = o.s("patch") ?: o.s("diff"),
            additions = o.l("additions")?.toInt() ?: 0,
            deletions = o.l("deletions")?.toInt() ?: 0,
            status = o.s("status"),
        )
    }
}
