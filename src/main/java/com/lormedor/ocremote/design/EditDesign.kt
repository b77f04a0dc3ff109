package com.lormedor.ocremote.design

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Apply ops to a design and save the result. Returns the saved document and
 *  the engine's notes (empty if it gave none). */
internal suspend fun editDesign(id: String, ops: JsonArray): Pair<JsonObject, JsonArray> {
    val cur = DesignStore.get(id)
    // The engine receives the stored document and the ops after bringIn; a result that is not an
    // object holding a doc object makes the cast throw.
    val r = DesignEngine.call("edit", arrayOf(cur, DesignStore.bringIn(id, ops))) as JsonObject
    val saved = withContext(Dispatchers.IO) { DesignStore.write(id, r["doc"] as JsonObject) }
    // Missing or non-array notes become an empty array.
    return saved to ((r["notes"] as? JsonArray) ?: JsonArray(emptyList()))
}
