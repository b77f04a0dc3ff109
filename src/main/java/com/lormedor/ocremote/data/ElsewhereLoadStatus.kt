/*
 * Fetches each directory's status in parallel, then merges the results in dirs order into the
 * caller's map and set.
 */
package com.lormedor.ocremote.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.loadStatus(
    dirs: List<String>,
    api: OpenCodeApi,
    place: Place,
    status: HashMap<String, String>,
    waiting: HashSet<String>,
) = dirs
    .map { dir -> async { loadStatusFor(api, dir, place) } }
    .awaitAll()
    .forEach { (st, wait) ->
        status.putAll(st)
        // This merge runs after awaitAll, outside the async blocks.
        waiting += wait
    }
