/*
 * Undo restores the newest snapshot in the design's versions folder by taking the highest-named
 * .json file, parsing it, deleting it, then writing it back with record = false.
 */
package com.lormedor.ocremote.design

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private class DesignStoreUndo(private val id: String) : Handler {
    override suspend operator fun invoke(): Any {
        val vdir = File(DesignStore.folder(id), "versions")
        val last =
            vdir.listFiles { f -> f.name.endsWith(".json") }?.maxByOrNull { it.name }
                ?: error("There is nothing earlier to go back to.")
        val prev = Json.parseToJsonElement(last.readText()) as JsonObject
        last.delete()
        val cur = DesignStore.get(id)
        return withContext(Dispatchers.IO) {
            DesignStore.write(id, JsonObject(prev + mapOf("rev" to JsonPrimitive(DesignStore.rev(cur)))), record = false)
        }
    }
}
