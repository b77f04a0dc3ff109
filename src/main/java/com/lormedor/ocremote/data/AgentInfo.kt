/*
 * Builds an agent description from a JSON object and derives from its hidden flag, mode and name
 * whether it can be a primary agent, a subagent, or should be kept out of the picker. Parsing is
 * done by the companion's parse.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** An agent as configured on the computer. */
data class AgentInfo(
    val name: String,
    val description: String?,
    val mode: String?,
    val hidden: Boolean,
    val builtIn: Boolean = false,
    val model: String? = null,
    val prompt: String? = null,
    val color: String? = null,
    val steps: Int? = null,
    val permission: Map<String, String> = emptyMap(),
) {
    /** Selectable as a primary agent. */
    val selectable: Boolean get() = !hidden && mode != "subagent"
    /** Usable as a subagent. */
    val isSubagent: Boolean get() = !hidden && (mode == "subagent" || mode == "all")

    /** Internal agents to tuck away from the user-facing picker. */
    val internal: Boolean get() = name in setOf("compaction", "title", "summary")

    companion object {
        fun parse(o: JsonObject): AgentInfo {
            // `model` is either `{providerID, modelID}` or a plain string.
            val m = o["model"]
            // Object form joins whichever ids are present with a slash, so providerID "a" and
            // modelID "b" give "a/b", and an object with neither gives null.
            val modelStr = when (m) {
                is JsonObject ->
                    listOfNotNull(m.s("providerID"), m.s("modelID"))
                        .joinToString("/").ifBlank { null }
                is JsonPrimitive -> m.contentOrNull
                else -> null
            }
            // Only primitive values are kept, so nested objects under permission are dropped, and
            // a missing permission object gives an empty map.
            val perm = o.o("permission")?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
            }?.toMap() ?: emptyMap()
            // builtIn is true if either "native" or "builtIn" is true, and steps takes "steps"
            // before "maxSteps".
            return AgentInfo(
                name = o.s("name").orEmpty(),
                description = o.s("description"),
                mode = o.s("mode"),
                hidden = o.b("hidden") == true,
                builtIn = o.b("native") == true || o.b("builtIn") == true,
                model = modelStr,
                prompt = o.s("prompt"),
                color = o.s("color"),
                steps = (o.l("steps") ?: o.l("maxSteps"))?.toInt(),
                permission = perm,
            )
        }
    }
}
