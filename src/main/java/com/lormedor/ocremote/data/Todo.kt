package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

/**
 * One row from the agent's todo list.
 */
data class Todo(
    val id: String,
    val content: String,
    val status: String,   // defaults to "pending" when absent
    val priority: String?,
) {
    companion object {
        /**
         * Never fails on missing keys: a null from o.s gives "" for id and content, "pending" for
         * status, null priority.
         */
        fun parse(o: JsonObject): Todo = Todo(
            id = o.s("id") ?: "",
            content = o.s("content") ?: "",
            status = o.s("status") ?: "pending",
            priority = o.s("priority"),
        )
    }
}
