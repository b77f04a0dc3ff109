package com.lormedor.ocremote.cloud

import android.content.Context
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * What the cloud account remembers about its user, cached on this phone.
 *
 * For chats on this phone, applyToBody adds the memory to the system prompt of a chat that uses it, and
 * switches the two memory tools off for a chat that does not. forLocalChat tells the screen about both.
 */
object Memory {
    /** One remembered thing. */
    data class Item(val id: String, val text: String, val at: Long, val byYou: Boolean)

    data class State(
        val loaded: Boolean = false,
        val enabled: Boolean = true,
        val items: List<Item> = emptyList(),
        val off: Set<String> = emptySet(),
    )

    val state = MutableStateFlow(State())

    private val prefs get() = App.instance.getSharedPreferences("oc_memory", Context.MODE_PRIVATE)

    // Tells the assistant how to use the memory tools.
    private const val HOWTO =
        "When the user tells you something lasting about themselves, their work or how they like things done, " +
        "or asks you to remember something, call the memory_save tool with one short sentence. " +
        "If they ask you to forget something, or something remembered is no longer true, call memory_forget. " +
        "Never save passwords, keys or card numbers. Mention a save in a few words at most."

    /** Read the cached document from preferences. */
    fun load() {
        // A stored document that cannot be parsed, or is not an object, is dropped silently and
        // the state stays unloaded.
        runCatching {
            val raw = prefs.getString("doc", null) ?: return
            take(Json.parseToJsonElement(raw) as JsonObject, persist = false)
        }
    }

    private fun take(o: JsonObject, persist: Boolean = true) {
        // A document without "items" is ignored as a whole: state, tool address and preferences
        // all stay as they were. Items missing an id or text are skipped.
        val items = o.a("items")?.mapNotNull { el ->
            val it = el as? JsonObject ?: return@mapNotNull null
            Item(
                id = it.s("id") ?: return@mapNotNull null,
                text = it.s("text") ?: return@mapNotNull null,
                at = it.l("at") ?: 0L,
                byYou = it.s("by") == "you",
            )
        } ?: return
        val off = o.a("off")?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: emptySet()
        // An absent key keeps the value we already had.
        o.o("mcp")?.let { mcp ->
            mcpUrl = mcp.s("url") ?: mcpUrl
            mcpToken = mcp.s("token") ?: mcpToken
        }
        // Memory counts as on unless "enabled" is explicitly false.
        state.value = State(true, o.b("enabled") != false, items, off)
        // load passes persist = false so it does not write back what it just read.
        if (persist) prefs.edit().putString("doc", o.toString()).apply()
    }

    /** Forget everything stored on this phone. */
    fun clearLocal() {
        // Clears the whole "oc_memory" file, not only the document.
        prefs.edit().clear().apply()
        mcpUrl = null
        mcpToken = null
        // State() is unloaded, so applyToBody passes bodies through again.
        state.value = State()
    }

    /** Pull the document from the cloud account. */
    suspend fun refresh() {
        val app = App.instance
        if (!CloudConfig.enabled || !app.cloud.signedIn) return
        // Captured before the pull, so the engine config is written only when a token first
        // arrives.
        val learning = mcpToken == null
        // A failed pull keeps the cached state.
        runCatching { take(app.cloud.memory(null)) }
        // The first pull that brings the tool address also writes it into this phone's engine.
        if (learning && mcpToken != null) withContext(Dispatchers.IO) { applyAgentConfig(tellRunning = true) }
    }

    /** Fire and forget. */
    fun refreshSoon() { App.instance.scope.launch { refresh() } }

    /** Pull the document once the account is there; used at start and on sign-in. */
    suspend fun ensureSynced() = refresh()

    /** Apply one change and return the notes the server sent back. */
    suspend fun change(ops: JsonObject): List<String> {
        val o = App.instance.cloud.memory(ops)
        take(o)
        return o.a("notes")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    }

    suspend fun add(text: String) = change(buildJsonObject { put("add", buildJsonArray { add(JsonPrimitive(text)) }) })

    suspend fun remove(id: String) = change(buildJsonObject { put("remove", buildJsonArray { add(JsonPrimitive(id)) }) })

    suspend fun setEnabled(on: Boolean) = change(buildJsonObject { put("enabled", on) })

    suspend fun clear() = change(buildJsonObject { put("clear", true) })

    suspend fun setOff(chat: String, off: Boolean) =
        change(buildJsonObject { putJsonObject("off") { put(chat, off) } })

    suspend fun enable(chat: String) = setOff(chat, false)

    suspend fun disable(chat: String) = setOff(chat, true)

    // Address and token of the memory tool server, as the last document gave them.
    private var mcpUrl: String? = null
    private var mcpToken: String? = null

    // True when this phone talks to the engine running on itself.
    fun onThisPhone(): Boolean =
        App.instance.store.computer.value == null &&
            LocalRuntime.isLocalUrl(App.instance.store.config.value?.url)

    /** A chat uses memory when the document is loaded and on and the chat is not switched off. */
    fun usedBy(chat: String): Boolean {
        val s = state.value
        return s.loaded && s.enabled && chat !in s.off
    }

    /** The memory as prompt text: newest items first, up to 6000 characters of item text. */
    fun prompt(): String {
        val body = ArrayList<String>()
        var used = 0
        // An item without "at" counts as 0 and so sorts as oldest.
        for (i in state.value.items.sortedByDescending { it.at }) {
            // Stops at the first item that does not fit, even if older, shorter ones would. With
            // items of 4000, 2500 and 1000 characters, only the first is used. The "- " prefixes
            // and newlines are not counted.
            if (used + i.text.length > 6000) break
            used += i.text.length
            body += "- ${i.text}"
        }
        val head = if (body.isEmpty())
            "# Memory\nYou do not remember anything about the user yet."
        else "# What you remember about the user\nSaved from earlier chats. Use it when it helps; do not recite it or mention this list unless asked.\n" + body.joinToString("\n")
        return head + "\n\n" + HOWTO
    }

    /** What the screen wants to say about this chat. Nothing until the document has loaded. */
    class Extra(val system: String?, val toolsOff: Boolean)

    /**
     * Before loading, nothing is added and the tools stay on.
     */
    fun forLocalChat(chat: String): Extra = if (!state.value.loaded) Extra(null, false)
    else if (usedBy(chat)) Extra(prompt(), false)
    else Extra(null, true)

    /**
     * "/session/abc/message?x=1" gives chat "abc"; "/session/abc/message/more" does not match.
     */
    private val PROMPT = Regex("^/session/([^/?]+)/(prompt_async|message)(\\?|$)")

    /**
     * For a prompt request, adds the memory to the system prompt when the chat uses it, or switches the
     * memory tools off when it does not. Any other request, or a body that cannot be read, passes unchanged.
     */
    fun applyToBody(method: String, path: String, body: ByteArray?): ByteArray? {
        /**
         * Until the document has loaded, every request passes unchanged.
         */
        if (method != "POST" || body == null || body.isEmpty() || !state.value.loaded) return body
        val m = PROMPT.find(path) ?: return body
        val chat = m.groupValues[1]
        return try {
            val root = Json.parseToJsonElement(body.decodeToString()) as JsonObject
            // Only a body with a "parts" array is treated as a prompt.
            if (root["parts"] !is JsonArray) return body
            val req = root.toMutableMap()
            if (usedBy(chat)) {
                val had = root.s("system")
                // Don't add the memory a second time.
                if (had == null || !had.contains("# What you remember about the user"))
                    // An existing system prompt is kept and the memory is appended after a blank
                    // line.
                    req["system"] = JsonPrimitive(listOfNotNull(had, prompt()).joinToString("\n\n"))
            } else {
                // A chat that does not use memory must not write to it either.
                val tools = (root["tools"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                tools["memory_save"] = JsonPrimitive(false)
                tools["memory_forget"] = JsonPrimitive(false)
                req["tools"] = JsonObject(tools)
            }
            JsonObject(req).toString().toByteArray()
        } catch (_: Throwable) {
            body
        }
    }

    /**
     * Writes the memory tool server into this phone's own engine config and, when asked and the engine is
     * running, tells the running engine too.
     */
    fun applyAgentConfig(tellRunning: Boolean = false) {
        // Both the address and the token are needed; with either missing nothing is written.
        val url = mcpUrl ?: return
        val token = mcpToken ?: return
        val app = App.instance
        if (!app.local.installed) return
        val entry = buildJsonObject {
            put("type", "remote")
            put("url", url)
            put("enabled", true)
            put("oauth", false)
            put("headers", buildJsonObject { put("Authorization", "Bearer $token") })
        }
        // A failed config write is ignored, and the running engine is still told.
        runCatching { app.local.applyMcp("memory", entry) }
        if (tellRunning && LocalServerService.state.value == LocalServerService.State.Running) runCatching {
            val server = ServerConfig("http://127.0.0.1:4096", "opencode", app.store.localPassword())
            // execute() blocks, so callers passing tellRunning = true must be off the main thread,
            // as refresh is.
            app.api.http.newCall(
                app.api.buildRequest("/mcp", null, config = server).post(
                    buildJsonObject {
                        put("name", "memory")
                        put("config", entry)
                    }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                ).build()
            ).execute().close()
        }
    }
}
