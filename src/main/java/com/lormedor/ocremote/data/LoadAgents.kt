/*
 * Fetches agents for a directory, passing an empty list when the call throws.
 */
package com.lormedor.ocremote.data

internal suspend fun loadAgents(state: AppState, dir: String, set: (List<AgentInfo>) -> Unit) =
    set(runCatching { state.api.agents(dir) }.getOrElse { emptyList() })
