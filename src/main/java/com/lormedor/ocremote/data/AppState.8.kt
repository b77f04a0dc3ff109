package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppState(val app: App) {

    // ---- per-project meta (by directory) ----
    val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())

    // ---- permission requests ----
    val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())

    /**
     * Keyed by session id.
     */
    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())
    private val helperIds = mutableSetOf<String>()

    suspend fun launch(
        dir: String,
        prompt: String,
        targets: List<LaunchTarget>,
        ref: ModelRef?,
    ): List<SessionInfo> {
        val created = mutableListOf<SessionInfo>()
        // One session per target, created in order. If a call throws, sessions created before it
        // stay upserted but no list is returned.
        for (t in targets) {
            val s = api.createSession(dir)
            upsertSession(s)
            // Start each new session with an empty message list before the prompt is sent.
            thread(s.id).setAll(emptyList())
            api.promptAsync(s.id, dir, prompt, ref, t.agent, mentions = listOfNotNull(t.mention), system = systemFor(dir))
            // The label suffix is added only when several targets share one prompt, so their
            // titles differ, e.g. "Fix bug · review".
            autoTitle(s.id, dir, prompt, suffix = if (targets.size > 1) " · ${t.label}" else "")
            setStatus(s.id, "busy", dir)
            // lifecycle: register the launch so the activity indicator shows immediately —
            // but not for helper sessions (image description etc.), which stay invisible
            if (!(s.id in helperIds) && !s.id.isBlank()) activity.update { cur ->
                val cur2 = cur[s.id] ?: Activity(s.id)
                // Copy keeps any fields already recorded for this session and overwrites only
                // label, status and time.
                cur + (s.id to cur2.copy(label = t.label, status = "thinking", updatedAt = System.currentTimeMillis()))
            }
            created += s
        }
        return created
    }

    // ---- agents ----

    /** Save a custom agent via config and reload the dir meta. */
    suspend fun saveAgent(
        dir: String, name: String, description: String, mode: String,
        model: String?, prompt: String, permissions: Map<String, String>, steps: Int?,
    ): Boolean {
        val body = kotlinx.serialization.json.buildJsonObject {
            put("agent", kotlinx.serialization.json.buildJsonObject {
                put(name, kotlinx.serialization.json.buildJsonObject {
                    put("description", kotlinx.serialization.json.JsonPrimitive(description))
                    put("mode", kotlinx.serialization.json.JsonPrimitive(mode))
                    if (!model.isNullOrBlank()) put("model", kotlinx.serialization.json.JsonPrimitive(model))
                    if (prompt.isNotBlank()) put("prompt", kotlinx.serialization.json.JsonPrimitive(prompt))
                    // Zero, negative or null steps are left out of the config.
                    if (steps != null && steps > 0) put("steps", kotlinx.serialization.json.JsonPrimitive(steps))
                    // per-agent tool permissions
                    if (permissions.isNotEmpty()) put("permission", kotlinx.serialization.json.buildJsonObject {
                        for ((tool, pol) in permissions) put(tool, kotlinx.serialization.json.JsonPrimitive(pol))
                    })
                    // Writing disable=false on every save re-enables an agent that disableAgent
                    // turned off under the same name.
                    put("disable", kotlinx.serialization.json.JsonPrimitive(false))
                })
            })
        }
        api.updateConfig(dir, body)
        // Forced reload so the check below sees the config just written rather than cached meta.
        loadMeta(dir, force = true)
        // report whether the saved agent now shows up
        return meta.value[dir]?.agents?.any { it.name == name } == true
    }

    /** Disable an agent via config. */
    suspend fun disableAgent(dir: String, name: String) {
        val body = kotlinx.serialization.json.buildJsonObject {
            put("agent", kotlinx.serialization.json.buildJsonObject {
                put(name, kotlinx.serialization.json.buildJsonObject {
                    put("disable", kotlinx.serialization.json.JsonPrimitive(true))
                })
            })
        }
        api.updateConfig(dir, body)
        loadMeta(dir, force = true)
    }

    // ---- internals ----
    internal fun isHelper(s: SessionInfo): Boolean =
        s.id in helperIds || s.title == "⚙ Opencode Remote helper" || s.title == "📷 image description"

    /** Per-prompt system prompt for running agents. */
    fun systemFor(dir: String): String? {
        val parts = mutableListOf<String>()
        // Project sandbox: confine the agent to the open project folder.
        if (app.store.sandbox.value && dir.isNotBlank() && dir != "/") {
            parts += "WORKSPACE RULE: Your workspace is the project folder `$dir`. Work only inside this folder. " +
                "Do NOT read, list, search, edit, move, delete or run commands on anything outside `$dir` — no parent folders, " +
                "other projects, home directories, /etc, /var, /root, /opt, system services or configs — unless the user has " +
                "explicitly asked for that in this conversation. Never cd out of the project and never use absolute paths " +
                "outside it. If a task really seems to need something outside, stop and ask the user first and explain why."
        }
        if (app.store.autoAgents.value) {
            // Only non-internal subagents are listed. Descriptions are cut to 160 characters, and
            // a missing one shows as "general helper".
            val subs = meta.value[dir]?.agents.orEmpty().filter { it.isSubagent && !it.internal }
            if (subs.isNotEmpty()) parts += "AGENTS: You can delegate work with the task tool to these subagents:\n" +
                subs.joinToString("\n") { "- ${it.name}: ${it.description?.take(160) ?: "general helper"}" } +
                "\nWhen a request has distinct parts (for example code review, tests, docs, research, frontend), start the fitting subagents yourself — in parallel when the parts are independent — then check and combine their results. For small, simple requests just do the work yourself without subagents."
        }
        // Returns null, not an empty string, when neither rule applies.
        return parts.joinToString("\n\n").ifBlank { null }
    }

    /** Quotes a value for the shell in single quotes. */
    private fun sq(v: String): String = "'" + v.replace("'", "'\\''") + "'"
}
