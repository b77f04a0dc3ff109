/*
 * Fetches the sessions of every directory concurrently; results keep the order of dirs, and a
 * directory whose fetch fails contributes an empty list.
 */
package com.lormedor.ocremote.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun loadSessionLists(
    dirs: List<String>,
    api: OpenCodeApi,
    place: Place
): List<List<SessionInfo>> = coroutineScope { dirs.map { d -> async { loadSessions(api, d, place) } }.awaitAll() }
