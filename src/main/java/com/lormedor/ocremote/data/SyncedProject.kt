/*
 * Converts a synced project to a JSON object and back. toJson writes every field, leaving out
 * error when it is null. of reads those keys and returns null when id, computerId, pcDir or
 * phoneDir is missing. Other missing keys fall back to defaults, so objects written by toJson can
 * be read back by of.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A folder [pcDir] on a computer, mirrored into [phoneDir] on the phone. [error] is an optional failure
 *  message and [git] tells whether the folder is a git work tree. */
data class SyncedProject(
    val id: String,
    val computerId: String,
    val computerName: String,
    val pcDir: String,
    val name: String,
    val phoneDir: String,
    val created: Long,
    val last: Long = 0,
    val error: String? = null,
    val git: Boolean = true,
    val skipDirs: List<String> = emptyList(),
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id); put("computerId", computerId); put("computerName", computerName)
        put("pcDir", pcDir); put("name", name); put("phoneDir", phoneDir)
        // Leaving out a null error is safe to read back, because of turns an absent key into null.
        put("created", created); put("last", last); if (error != null) put("error", error)
        put("git", git); put("skipDirs", JsonArray(skipDirs.map { JsonPrimitive(it) }))
    }

    companion object {
        /**
         * Each return null here returns from of itself, because run is inline.
         */
        fun of(o: JsonObject): SyncedProject? = run {
            SyncedProject(
                id = o.s("id") ?: return null,
                computerId = o.s("computerId") ?: return null,
                computerName = o.s("computerName") ?: "Computer",
                pcDir = o.s("pcDir") ?: return null,
                name = o.s("name") ?: "project",
                phoneDir = o.s("phoneDir") ?: return null,
                created = o.long("created"),
                last = o.long("last"),
                error = o.s("error"),
                git = o.b("git") ?: true,
                skipDirs = (o["skipDirs"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList(),
            )
        }
        /**
         * Parses through Double, so "1.5e3" gives 1500 and "2.9" gives 2. A missing or non-numeric
         * value gives 0.
         */
        private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 0L
    }
}
