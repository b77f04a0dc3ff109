/*
 * Queries a linked computer's /project endpoint and returns the worktree folders it reports,
 * newest first. A non-success status throws ApiException.
 */
package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.LinkedComputer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.io.use

/** The distinct folders a computer reports, most recently updated first. */
internal suspend fun ProjectSync.fetchComputerProjects(c: LinkedComputer): List<String> {
    val req = App.instance.api.buildRequest("/project", null, config = configOf(c)).get().build()
    client.newCall(req).execute().use { res ->
        if (!res.isSuccessful) throw ApiException(res.code, "${c.name} said ${res.code}")
        // A body that isn't a JSON array gives an empty list rather than an error.
        val items = Json.parseToJsonElement(res.body?.string().orEmpty()) as? JsonArray ?: return emptyList()
        // Duplicates are dropped after sorting, so a repeated folder keeps its newest position.
        return items
            .mapNotNull { it as? JsonObject }
            .mapNotNull { o ->
                val dir = o.s("worktree")?.takeIf { it != "/" && it.length > 3 } ?: return@mapNotNull null
                val t = (o["time"] as? JsonObject)?.let { (it["updated"] ?: it["created"]) as? JsonPrimitive }
                // Uses the updated time, else the created time; a missing or non-numeric time
                // becomes 0 and sorts last.
                val ms = t?.content?.toDoubleOrNull() ?: 0.0
                dir to ms
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .distinct()
    }
}
