/*
 * Holds the home, directory and worktree strings that parse reads from a JSON object's same-named
 * keys.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

data class PathInfo(val home: String?, val directory: String?, val worktree: String?) {
    companion object {
        fun parse(o: JsonObject) = PathInfo(
            o.s("home"),
            o.s("directory"),
            o.s("worktree"),
        )
    }
}
