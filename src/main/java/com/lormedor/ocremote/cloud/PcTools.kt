package com.lormedor.ocremote.cloud

import android.content.Context
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.local.LocalServerService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Exposes the user's own computer to the local agent as a remote MCP.
 *
 * The local opencode server at 127.0.0.1:4096 becomes an MCP client to the
 * computer's `/__link/mcp` endpoint, signing in with a Basic auth header built
 * from the saved user and access key.
 */
object PcTools {

    private const val GUIDE_PATH = "/root/.config/opencode/pc-tools.md"

    private fun prefs() = App.instance.getSharedPreferences("oc_pc_tools", Context.MODE_PRIVATE)

    private data class Pick(val id: String, val name: String, val url: String, val user: String, val key: String)

    private fun saved(): Pick? {
        val p = prefs()
        val id = p.getString("id", null) ?: return null
        // A record with a blank url or key counts as no selection, so applyAgentConfig removes the
        // pc link instead of configuring an unusable one.
        return Pick(
            id = id,
            name = p.getString("name", "") ?: "",
            url = p.getString("url", "") ?: "",
            user = p.getString("user", "") ?: "",
            key = p.getString("key", "") ?: "",
        ).takeIf { it.url.isNotBlank() && it.key.isNotBlank() }
    }

    /** Fetch the user's linked computers from the cloud, pick one, save its
     *  access key and (re)apply it to the local server. No-op when the cloud
     *  is disabled, while signed out, or when the fetch fails. */
    suspend fun refresh() {
        val app = App.instance
        if (!CloudConfig.enabled || !app.cloud.signedIn) return
        val list = try {
            RemoteControl.computers()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine is not swallowed by the general catch
            // below and treated as a failed fetch.
            throw e
        } catch (e: Exception) {
            return
        }
        val before = saved()
        // Prefer the computer the app is focused on, then the stored one,
        // then an online / any one.
        val chosen = list.firstOrNull { it.id == app.store.computer.value?.id }
            ?: list.firstOrNull { it.id == before?.id }
            ?: list.firstOrNull { it.online }
            ?: list.firstOrNull()
        val next = chosen?.let { Pick(it.id, it.name, it.url, it.username, it.key) }
        // Data class equality compares all five fields, so a changed key or url for the same
        // computer still triggers a rewrite and reconfigure.
        if (next == before) return

        prefs().edit().run {
            if (next == null) {
                // An empty computer list clears every stored field, which makes saved() return
                // null and unlinks the agent.
                clear()
            } else {
                putString("id", next.id)
                putString("name", next.name)
                putString("url", next.url)
                putString("user", next.user)
                putString("key", next.key)
            }
            apply()
        }
        // applyAgentConfig writes config and may make a blocking HTTP call, so it runs off the
        // caller's dispatcher.
        withContext(Dispatchers.IO) { applyAgentConfig(tellRunning = true) }
    }

    /** Fire-and-forget [refresh] on the app scope; failures are ignored. */
    fun refreshSoon() {
        App.instance.scope.launch { runCatching { refresh() } }
    }

    /** Drop the key and revert the agent to having no PC tools. */
    fun clearLocal() {
        prefs().edit().clear().apply()
        // Prefs are cleared first, so the key is gone even if updating the agent config fails.
        runCatching { applyAgentConfig() }
    }

    /** Reflect the saved selection in the local server's config, if the local
     *  server is installed. With no selection the pc link and the guide are
     *  removed. [tellRunning] also posts the entry to a running server so it
     *  picks the change up. */
    fun applyAgentConfig(tellRunning: Boolean = false) {
        val app = App.instance
        if (!app.local.installed) return
        val p = saved()
        if (p == null) {
            // Separate runCatching blocks so a failed MCP removal still lets the guide be removed.
            runCatching { app.local.removeMcp("pc") }
            runCatching { app.local.applyInstruction(GUIDE_PATH, null) }
            return
        }

        val entry = buildJsonObject {
            put("type", "remote")
            put("url", p.url.trimEnd('/') + "/__link/mcp")
            put("enabled", true)
            put("oauth", false)
            putJsonObject("headers") {
                // Produces "Basic " plus base64 of "user:key", sent by the local server on every
                // MCP request.
                put("Authorization", Credentials.basic(p.user, p.key))
            }
        }
        // Each step is guarded on its own; a failure in one does not skip the other.
        runCatching { app.local.applyMcp("pc", entry) }
        runCatching { app.local.applyInstruction(GUIDE_PATH, guide(p.name)) }

        // Only a running server is told; otherwise nothing is posted and the written config is all
        // that changes.
        if (tellRunning &&
            LocalServerService.state.value == LocalServerService.State.Running
        ) {
            runCatching {
                val cfg = ServerConfig(
                    "http://127.0.0.1:4096",
                    "opencode",
                    app.store.localPassword(),
                )
                val body = buildJsonObject {
                    put("name", "pc")
                    put("config", entry)
                }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                // execute() blocks; the response is closed unread, and any error is dropped by
                // runCatching.
                app.api.http.newCall(
                    app.api.buildRequest("/mcp", null, config = cfg).post(body).build()
                ).execute().close()
            }
        }
    }

    /** Instruction text telling the agent when and how to use the pc tools
     *  on [computer]. */
    private fun guide(computer: String): String = """
        |## The user's computer
        |
        |You run on the user's Android phone. The `pc` tools (pc_info, pc_powershell, pc_read_file, pc_write_file,
        |pc_open, pc_browser_*) act on the user's own computer "$computer", not on this phone. Use them when a task
        |needs that computer: files or projects that live there, its programs, PowerShell, builds, or a web page
        |on its network (http://localhost there, its local network). Work on this phone stays with your own tools.
        |- Start with pc_info when unsure of paths there. Paths there are Windows paths (C:\...).
        |- A long command keeps running and gives you a job id; follow it with pc_job.
        |- The pc browser is a separate browser on that computer, not the user's Chrome; never type passwords,
        |  card numbers or codes into it. When a sign-in is needed, tell the user.
        |- If a tool says the computer is off, offline, turned off or that someone pressed Stop there, tell the
        |  user and do not try another way.
        |
        |### Motion videos
        |When the user wants an animated video (explainer, promo, title sequence, kinetic text, animated diagram),
        |make it with pc_motion_preview and pc_motion_render on "$computer": the film is one HTML page at the exact
        |output size (1920x1080, or 1080x1920 for Reels), animated from time 0 with CSS @keyframes and delays,
        |the Web Animations API, GSAP or canvas drawn from performance.now(); the renderer controls the clock.
        |Plan the scenes on a timeline, with easing and text large enough to read. If a voice-over is wanted, make
        |it first (the ElevenLabs connector, if connected), time the scenes to it, and pass it as audio.
        |Preview the 3-6 busiest moments and look before rendering once. The video lands in the PocketCrew
        |Shared folder; tell the user it is under Shared files.
        |""".trimMargin()
}
