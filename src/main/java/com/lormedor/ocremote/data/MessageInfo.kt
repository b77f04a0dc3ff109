/*
 * Turns a JSON message object into an immutable MessageInfo, filling absent fields with defaults.
 * It derives the user flag, model reference and abort state from the parsed fields. placeholder
 * builds an empty assistant message stamped with the current time.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

/** One chat message (user or assistant). */
data class MessageInfo(
    val id: String,
    val sessionId: String,
    val role: String, // "user" | "assistant"
    val created: Long,
    val completed: Long?,
    val providerId: String?,
    val modelId: String?,
    val agent: String?,
    val cost: Double,
    val tokens: Tokens?,
    val error: String?,
    val errorName: String?,
) {
    val isUser get() = role == "user"
    /**
     * Yields a reference only when both ids are present, so providerId "openai" with a null
     * modelId gives null.
     */
    val model: ModelRef? get() = if (providerId != null && modelId != null) ModelRef(providerId, modelId) else null
    /**
     * Abort is detected solely by the error's name, so a message with error text under another
     * name is not aborted.
     */
    val aborted get() = errorName == "MessageAbortedError"

    companion object {
        fun parse(o: JsonObject): MessageInfo {
            val t = o.o("time")
            // The error text prefers data.message, then message, then name; errorName stays null
            // when there is no error object.
            val err = o.o("error")
            val um = o.o("model")
            val tk = o.o("tokens")
            // Top-level provider and model ids win over the nested model object; agent falls back
            // to mode, role defaults to assistant, and a missing id or sessionID becomes an empty
            // string.
            return MessageInfo(
                id = o.s("id").orEmpty(),
                sessionId = o.s("sessionID").orEmpty(),
                role = o.s("role") ?: "assistant",
                created = t?.l("created") ?: 0L,
                completed = t?.l("completed"),
                providerId = o.s("providerID") ?: um?.s("providerID"),
                modelId = o.s("modelID") ?: um?.s("modelID"),
                agent = o.s("agent") ?: o.s("mode"),
                cost = o.d("cost") ?: 0.0,
                tokens = tk?.let {
                    // Any absent count, including both cache counts when cache is missing, becomes
                    // 0.
                    Tokens(
                        input = it.l("input") ?: 0,
                        output = it.l("output") ?: 0,
                        reasoning = it.l("reasoning") ?: 0,
                        cacheRead = it.o("cache")?.l("read") ?: 0,
                        cacheWrite = it.o("cache")?.l("write") ?: 0,
                    )
                },
                error = err?.let { it.o("data")?.s("message") ?: it.s("message") ?: it.s("name") },
                errorName = err?.s("name"),
            )
        }

        /**
         * Leaves completion, model, cost, tokens and error empty.
         */
        fun placeholder(id: String, sessionId: String) = MessageInfo(
            id = id, sessionId = sessionId, role = "assistant", created = System.currentTimeMillis(),
            completed = null, providerId = null, modelId = null, agent = null, cost = 0.0, tokens = null,
            error = null, errorName = null,
        )
    }
}
