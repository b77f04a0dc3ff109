/*
 * Builds a question request from a JSON object, turning each entry under "questions" into a
 * QuestionItem with its options. Entries that aren't objects, and options that are neither objects
 * nor primitives, are dropped.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// A pending question request for a session.
data class QuestionReq(val id: String, val sessionId: String, val items: List<QuestionItem>, val directory: String?) {
    companion object {
        /**
         * The directory isn't read from the JSON; the caller's value is stored as given.
         */
        fun parse(o: JsonObject, directory: String?): QuestionReq {
            val items = o.a("questions")?.mapNotNull { el ->
                val q = el as? JsonObject ?: return@mapNotNull null
                // Options may be objects with label/description or plain strings.
                val opts = q.a("options")?.mapNotNull { op ->
                    when (op) {
                        is JsonObject -> op.s("label")?.let { QuestionOption(it, op.s("description")) }
                        is JsonPrimitive -> op.contentOrNull?.let { QuestionOption(it, null) }
                        else -> null
                    }
                } ?: emptyList()
                // Question text falls back from "question" to "text" to an empty string, and
                // either flag being true makes the item multi-select.
                QuestionItem(
                    question = q.s("question") ?: q.s("text") ?: "",
                    header = q.s("header"),
                    options = opts,
                    multiple = q.b("multiple") == true || q.b("multiSelect") == true,
                )
            } ?: emptyList()
            // A missing id or sessionID becomes an empty string rather than failing.
            return QuestionReq(
                id = o.s("id") ?: "",
                sessionId = o.s("sessionID") ?: "",
                items = items,
                directory = directory,
            )
        }
    }
}
