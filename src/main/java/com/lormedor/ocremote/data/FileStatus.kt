/*
 * Parses a path and its status from a JSON object.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

/** A file status entry. */
data class FileStatus(
    val path: String,
    val status: String,
) {
    companion object {
        /**
         * A null path becomes an empty string; a null status defaults to "modified".
         */
        fun parse(o: JsonObject): FileStatus =
            FileStatus(o.s("path") ?: "", o.s("status") ?: "modified")
    }
}
