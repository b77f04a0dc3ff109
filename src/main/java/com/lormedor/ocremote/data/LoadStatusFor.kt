/*
 * Reads the status type of each session in one directory, plus the ids of sessions waiting on a
 * permission or question reply.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

// Pending permissions and questions are only fetched while some session is busy or retrying.
internal suspend fun loadStatusFor(api: OpenCodeApi, d: String, place: Place): Pair<Map<String, String>, List<String>> {
    // Entries whose value is not an object with a type are dropped, and a non-object reply gives
    // an empty map.
    val st = (api.get("/session/status", d, config = place.config) as? JsonObject)?.mapNotNull { (k, v) ->
        (v as? JsonObject)?.s("type")?.let { k to it }
    }?.toMap().orEmpty()
    if (st.values.none { it == "busy" || it == "retry" }) return st to emptyList()
    // Each fetch falls back to no ids independently of the other.
    val perms = runCatching {
        Elsewhere.objects(api.get("/permission", d, config = place.config)).map { PermissionReq.parse(it, d).sessionId }
    }.getOrDefault(emptyList())
    val qs = runCatching {
        Elsewhere.objects(api.get("/question", d, config = place.config)).map { QuestionReq.parse(it, d).sessionId }
    }.getOrDefault(emptyList())
    return st to (perms + qs)
}
