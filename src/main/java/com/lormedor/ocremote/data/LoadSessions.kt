/*
 * Fetches and parses one directory's sessions; any failure yields an empty list.
 */
package com.lormedor.ocremote.data

internal suspend fun loadSessions(api: OpenCodeApi, d: String, place: Place): List<SessionInfo> =
    runCatching { Elsewhere.objects(api.get("/session", d, config = place.config)).map { SessionInfo.parse(it) } }.getOrElse { emptyList() }
