/*
 * Saves a design with an optimistic check: a stale base revision returns a conflict carrying the
 * current document, otherwise the normalized doc is written on the IO dispatcher and returned
 * under "doc".
 */
package com.lormedor.ocremote.design

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal class DesignStoreSave(private val id: String, private val base: Long?, private val doc: JsonObject) :
    Handler {
    override suspend operator fun invoke(): Any? {
        val cur = DesignStore.get(id)
        // A null base skips the check and always saves.
        if (base != null && base != DesignStore.rev(cur)) return buildJsonObject { put("conflict", true); put("doc", cur) }
        val clean = DesignEngine.call("normalize", doc) as JsonObject
        // Keeps seq from going backwards: a clean seq of 3 over a stored seq of 5 writes 5.
        val seq = maxOf((clean["seq"] as? JsonPrimitive)?.longOrNull ?: 0L, (cur["seq"] as? JsonPrimitive)?.longOrNull ?: 0L)
        val next =
            withContext(Dispatchers.IO) {
                DesignStore.write(
                    id,
                    JsonObject(clean + mapOf("seq" to JsonPrimitive(seq), "rev" to JsonPrimitive(DesignStore.rev(cur)))),
                )
            }
        return buildJsonObject { put("doc", next) }
    }
}
