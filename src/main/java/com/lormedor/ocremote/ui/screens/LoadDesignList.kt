/*
 * A reply that is not an array, or any thrown error, gives a failed Result, and entries that are
 * not objects are dropped.
 */
package com.lormedor.ocremote.ui.screens

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

suspend fun loadDesignList(designs: ComputerDesigns): Result<List<JsonObject>> = runCatching {
    val arr = designs.request("list", emptyMap(), null) as JsonArray
    arr.mapNotNull { it as? JsonObject }
}
