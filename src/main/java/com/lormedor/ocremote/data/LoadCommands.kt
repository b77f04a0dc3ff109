/*
 * Fetches commands for a directory, passing an empty list when the call throws.
 */
package com.lormedor.ocremote.data

internal suspend fun loadCommands(state: AppState, dir: String, set: (List<CommandInfo>) -> Unit) =
    set(runCatching { state.api.commands(dir) }.getOrElse { emptyList() })
