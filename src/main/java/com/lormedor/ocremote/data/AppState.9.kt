package com.lormedor.ocremote.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Runs a shell command sequence in a helper session, then removes that session again.
// Used here, declared elsewhere in this class:
//   val api: OpenCodeApi
//   suspend fun loadMeta(directory: String, ...) with a defaulted Boolean second parameter
class AppState {

    private val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    private val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())
    private val helperIds = mutableSetOf<String>()

    /** Run a sequence of commands in a temporary helper session and return their combined output. */
    suspend fun runShell(directory: String, commands: List<String>, onStep: (Int) -> Unit = {}): String {
        val sess = api.createSession(directory, "\u2699 Opencode Remote helper")
        helperIds.add(sess.id)
        sessions.update { it - sess.id }
        return try {
            // Load failures are swallowed; the agent then falls back to "build".
            if (meta.value[directory]?.agents == null) runCatching { loadMeta(directory) }
            val agent = meta.value[directory]?.agents?.firstOrNull { it.name == "build" }?.name
                ?: meta.value[directory]?.agents?.firstOrNull { it.selectable && !it.internal }?.name
                ?: "build"
            // onStep counts from 1, e.g. 3 after the third command.
            commands.forEachIndexed { i, c -> api.shell(sess.id, directory, agent, c); onStep(i + 1) }
            // If messages cannot be fetched, the output is empty.
            val msgs = runCatching { api.messages(sess.id, directory) }.getOrElse { emptyList() }
            msgs.flatMap { it.parts.filterIsInstance<Part.Tool>() }
                .joinToString("\n") { t ->
                    listOfNotNull(t.output, t.metadata.s("output"), t.error).joinToString("\n")
                }
        } finally {
            // A failed delete is ignored so cleanup cannot replace the result or exception.
            runCatching { api.deleteSession(sess.id, directory) }
            // The map may have regained the helper while commands ran, so it is removed again.
            sessions.update { it - sess.id }
        }
    }

}
