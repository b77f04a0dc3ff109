/*
 * Models the parts that make up a message as a sealed hierarchy and builds them from JSON objects.
 * Part.parse reads the shared id, session and message identifiers first, then picks a subclass
 * from the "type" string. Missing fields are filled with defaults rather than raising errors, and
 * any unrecognised type becomes Other, so parsing always yields a Part.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Every subclass carries the same three identifiers, so callers can group or look up parts without
 * knowing the concrete kind.
 */
sealed class Part {
    abstract val id: String
    abstract val sessionId: String
    abstract val messageId: String

    /**
     * synthetic is true when the source object sets either its "synthetic" or its "ignored" flag
     * to true, and false otherwise.
     */
    data class Text(
        override val id: String,
        override val sessionId: String,
        override val messageId: String,
        val text: String,
        val synthetic: Boolean
    ) : Part()

    /**
     * images defaults to empty and is filled by parse only with inline data URLs taken from image
     * attachments.
     */
    data class Tool(
        override val id: String,
        override val sessionId: String,
        override val messageId: String,
        val tool: String,
        val callId: String?,
        val status: String,
        val input: JsonObject,
        val output: String?,
        val title: String?,
        val error: String?,
        val metadata: JsonObject,
        val start: Long?,
        val end: Long?,
        val images: List<String> = emptyList()
    ) : Part()

    /**
     * cost falls back to 0.0 when the object has no usable cost value.
     */
    data class StepFinish(
        override val id: String,
        override val sessionId: String,
        override val messageId: String,
        val cost: Double
    ) : Part()

    /**
     * Unlike Tool, Reasoning reads its time span from a top-level "time" object rather than from
     * under "state".
     */
    data class Reasoning(
        override val id: String,
        override val sessionId: String,
        override val messageId: String,
        val text: String,
        val start: Long?,
        val end: Long?
    ) : Part()

    data class FilePart(
        override val id: String,
        override val sessionId: String,
        override val messageId: String,
        val mime: String?,
        val filename: String?,
        val url: String?
    ) : Part()

    /**
     * type keeps the raw type string, which is the empty string when the source object had no type
     * at all.
     */
    data class Other(
        override val id: String,
        override val sessionId: String,
        override val messageId: String,
        val type: String
    ) : Part()

    companion object {
        // A missing id, sessionID, messageID or type becomes "" instead of null, so every returned
        // Part has non-null identifiers.
        fun parse(o: JsonObject): Part {
            val id = o.s("id").orEmpty()
            val sessionId = o.s("sessionID").orEmpty()
            val messageId = o.s("messageID").orEmpty()
            val type = o.s("type").orEmpty()
            return when (type) {
                "text" -> Text(
                    id = id,
                    sessionId = sessionId,
                    messageId = messageId,
                    text = o.s("text").orEmpty(),
                    synthetic = o.b("synthetic") == true || o.b("ignored") == true
                )
                "tool" -> {
                    // A missing "state" is treated as an empty object, so a bare tool part still
                    // parses with status "pending", empty input and null output, title and error.
                    val stateObj = o.o("state") ?: emptyJson
                    val time = stateObj.o("time")
                    val tool = o.s("tool") ?: "tool"
                    val callId = o.s("callID")
                    val status = stateObj.s("status") ?: "pending"
                    val input = stateObj.o("input") ?: emptyJson
                    val output = stateObj.s("output")
                    val title = stateObj.s("title")
                    val error = stateObj.s("error")
                    // Metadata under "state" wins over the part's top-level metadata, and an empty
                    // object is used when neither is present.
                    val metadata = stateObj.o("metadata")
                        ?: o.o("metadata")
                        ?: emptyJson
                    // With no "time" object, both start and end stay null.
                    val start = time?.l("start")
                    val end = time?.l("end")

                    // Extract image attachments from state
                    val attachments = stateObj["attachments"] as? JsonArray
                    // Keeps a url only when mime starts with "image/" and url starts with
                    // "data:image/"; for example, an attachment with mime "image/png" and an https
                    // url is dropped. Non-object elements, entries without a url, and a non-array
                    // "attachments" value all contribute nothing.
                    val imageUrls = attachments?.mapNotNull { element ->
                        val att = element as? JsonObject ?: return@mapNotNull null
                        val url = att.s("url") ?: return@mapNotNull null
                        val mime = att.s("mime").orEmpty()
                        if (mime.startsWith("image/") && url.startsWith("data:image/")) url else null
                    } ?: emptyList()

                    Tool(
                        id = id,
                        sessionId = sessionId,
                        messageId = messageId,
                        tool = tool,
                        callId = callId,
                        status = status,
                        input = input,
                        output = output,
                        title = title,
                        error = error,
                        metadata = metadata,
                        start = start,
                        end = end,
                        images = imageUrls
                    )
                }
                "step-finish" -> StepFinish(
                    id = id,
                    sessionId = sessionId,
                    messageId = messageId,
                    cost = o.d("cost") ?: 0.0
                )
                "reasoning" -> Reasoning(
                    id = id,
                    sessionId = sessionId,
                    messageId = messageId,
                    text = o.s("text").orEmpty(),
                    start = o.o("time")?.l("start"),
                    end = o.o("time")?.l("end")
                )
                "file" -> FilePart(
                    id = id,
                    sessionId = sessionId,
                    messageId = messageId,
                    mime = o.s("mime"),
                    filename = o.s("filename"),
                    url = o.s("url")
                )
                else -> Other(
                    id = id,
                    sessionId = sessionId,
                    messageId = messageId,
                    type = type
                )
            }
        }
    }
}
