/*
 * Answers the JSON-RPC messages of an MCP server that offers design tools, and registers that
 * server with opencode. handle dispatches on the method name. For tools/call it blocks on call,
 * which maps the tool name to a DesignStore operation and wraps the outcome with shown (text plus
 * a rendered image) or text. An exception thrown by a tool becomes an isError tool result, not a
 * JSON-RPC error. The tool list and the guide are read from app assets on first use, and the guide
 * is sent both in the initialize reply and by applyAgentConfig.
 */
package com.lormedor.ocremote.design

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.local.LocalServerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Serves the design tools to the agent as an MCP server. */
object DesignTools {

    /**
     * Parsed once, on the first tools/list. The asset's top level must be a JSON array, and the
     * array is sent to the client as given.
     */
    private val tools: JsonArray by lazy {
        val text = App.instance.assets.open("design/tools.json")
            .bufferedReader().readText()
        Json.parseToJsonElement(text) as JsonArray
    }

    /** The agent's instructions. */
    private val guide: String by lazy {
        App.instance.assets.open("design/guide.md").bufferedReader().readText()
    }

    /** Where opencode is told to expect the guide file. */
    const val GUIDE_PATH = "/root/.config/opencode/design-guide.md"

    // ---- tool calls ----

    /** Runs one tool. A failed call is reported to the agent as an error result. */
    suspend fun call(tool: String, input: JsonObject): JsonObject {
        return try {
            // Stripping the prefix lets both "design_edit" and "edit" reach the same branch.
            when (tool.removePrefix("design_")) {
                "create" -> shown(DesignStore.create(input))
                "view" -> shown(
                    DesignStore.get(input.string("design") ?: input.string("id") ?: ""),
                    full = true
                )
                "edit" -> {
                    // A string that does not parse as an array becomes null through runCatching.
                    // Any other shape, or a missing key, is also null.
                    val ops = when (val raw = input["ops"]) {
                        is JsonArray -> raw
                        // Tolerate an op list passed as a JSON string.
                        is JsonPrimitive -> runCatching { Json.parseToJsonElement(raw.content) as JsonArray }.getOrNull()
                        else -> null
                    }
                    // Returns before the store is touched. The error result goes back as the
                    // tool's answer, not through the catch below.
                    if (ops == null || ops.isEmpty()) return text(
                        "Give ops: a list of operations.", isError = true
                    )
                    val (doc, issues) = DesignStore.edit(
                        input.string("design") ?: input.string("id") ?: "", ops
                    )
                    // Only string entries of issues become notes. Objects or arrays in that list
                    // are dropped.
                    shown(doc, issues.mapNotNull { (it as? JsonPrimitive)?.contentOrNull })
                }
                "undo" -> shown(
                    DesignStore.undo(input.string("design") ?: input.string("id") ?: ""),
                    listOf("went back one step")
                )
                "export" -> {
                    val r = DesignStore.export(
                        input.string("design") ?: input.string("id") ?: "",
                        input.string("format"),
                        (input["scale"] as? JsonPrimitive)?.doubleOrNull,
                        input.string("name"),
                    )
                    text(buildString {
                        append("Saved ${r.width}x${r.height} (${r.bytes / 1024} KB): ${r.workspacePath}")
                        if (r.gallery) append("\nIt is in the phone's gallery too (Pictures/PocketCrew).")
                        if (r.shared != null) append("\nAnd in the Shared folder (Designs/), so the computer has it as well.")
                    })
                }
                "list" -> {
                    // A design whose "updated" is missing or blank shows "?".
                    val all = DesignStore.list()
                    text(
                        if (all.isEmpty()) "No designs yet."
                        else all.joinToString("\n") { d ->
                            "${d.string("id")}: \"${d.string("name")}\" ${d["width"]}x${d["height"]}, ${d["layers"]} layers, changed ${d.string("updated") ?: "?"}"
                        }
                    )
                }
                else -> text("Unknown tool $tool", isError = true)
            }
        } catch (e: Exception) {
            // The message is cut to 800 characters. A message-less exception falls back to its
            // toString.
            text((e.message ?: e.toString()).take(800), isError = true)
        }
    }

    /** Renders a design and describes it, as text plus an image for the agent. */
    private suspend fun shown(doc: JsonObject, notes: List<String> = emptyList(), full: Boolean = false): JsonObject {
        // A doc without an id renders under an empty id.
        val id = doc.string("id").orEmpty()
        val picture = DesignStore.picture(id, doc)
        // full is true only for "view", so edit, create and undo get the shorter description.
        // Boxes from the picture are passed along, or JsonNull when the picture has none.
        val desc = DesignEngine.call("describe", arrayOf<JsonElement>(doc, picture["boxes"] ?: JsonNull, JsonPrimitive(full))
        ) as? JsonPrimitive
        // The text is ordered as the rev header, then the notes, the description, the undrawn
        // layers and the warnings, joined by newlines.
        val lines = mutableListOf("[design $id rev ${DesignStore.rev(doc)}]")
        if (notes.isNotEmpty()) lines.add(notes.joinToString("\n"))
        lines.add(desc?.contentOrNull ?: "")
        (picture["missing"] as? JsonArray)?.takeIf { it.isNotEmpty() }?.let {
            lines.add("Layers that could not be drawn: ${it.joinToString(", ") { m -> (m as JsonPrimitive).content }}")
        }
        (picture["warnings"] as? JsonArray)?.takeIf { it.isNotEmpty() }
            ?.let { lines.add(it.joinToString("\n") { w -> (w as JsonPrimitive).content }) }
        // Builds an MCP tool result with exactly one text item and one image item. Unlike text(),
        // it carries no isError key.
        return buildJsonObject {
            putJsonArray("content") {
                add(buildJsonObject { put("type", "text"); put("text", lines.joinToString("\n")) })
                add(buildJsonObject {
                    put("type", "image")
                    // A picture without data still yields an image item with empty data, and a
                    // missing mime defaults to image/jpeg.
                    put("data", picture["data"] ?: JsonPrimitive(""))
                    put("mimeType", picture["mime"] ?: JsonPrimitive("image/jpeg"))
                })
            }
        }
    }

    /**
     * Builds a tool result with a single text item and an explicit isError flag.
     */
    private fun text(t: String, isError: Boolean = false) = buildJsonObject {
        putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", t) }) }
        put("isError", isError)
    }

    /**
     * Blank values count as absent, so "design": "" falls through to "id" and finally to "".
     */
    private fun JsonObject.string(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    // ---- MCP ----
    //
    // Resources, resource templates and prompts are answered with empty lists.

    /** Returns null for notifications, which carry no id and get no reply. */
    fun handle(msg: JsonObject): JsonObject? {
        val id = msg["id"]
        // A message with no method, such as a response from the client, gets no reply either.
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull ?: return null
        if (id == null || id is JsonNull) return null
        // Missing or non-object params act as an empty object, so each branch can read keys
        // without null checks.
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())

        return when (method) {
            "initialize" -> reply(id, buildJsonObject {
                val asked = (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull
                // Echo the client's protocol version, else fall back to a fixed one.
                put("protocolVersion", asked ?: "2025-03-26")
                putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                putJsonObject("serverInfo") { put("name", "design"); put("version", "1") }
                // The full guide text goes out as the server's instructions on every initialize.
                put("instructions", guide)
            })
            "tools/list" -> reply(id, buildJsonObject { put("tools", tools) })
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.contentOrNull
                    ?: return error(id, -32602, "Missing tool name")
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                // Blocks the thread that called handle until the suspend tool call completes on
                // the IO dispatcher.
                reply(id, runBlocking(Dispatchers.IO) { call(name, args) })
            }
            "resources/list" -> reply(id, buildJsonObject { putJsonArray("resources") {} })
            "resources/templates/list" ->
                reply(id, buildJsonObject { putJsonArray("resourceTemplates") {} })
            "prompts/list" -> reply(id, buildJsonObject { putJsonArray("prompts") {} })
            "ping" -> reply(id, JsonObject(emptyMap()))
            else -> error(id, -32601, "Method not found: $method")
        }
    }

    private fun reply(id: JsonElement, result: JsonObject): JsonObject = buildJsonObject {
        put("jsonrpc", "2.0")
        // The id is echoed unchanged, whether the client sent a number or a string.
        put("id", id)
        put("result", result)
    }

    private fun error(id: JsonElement, code: Int, msg: String): JsonObject = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        putJsonObject("error") { put("code", code); put("message", msg) }
    }

    // ---- Wiring into opencode ----

    /** Adds the design server and the guide to opencode's settings and, when
     *  asked and the local server is running, to the running instance too.
     *  Any failure is ignored. */
    fun applyAgentConfig(tellRunning: Boolean = false) {
        val app = App.instance
        // Does nothing until the local server is installed.
        if (!app.local.installed) return

        // The same entry is written to settings and posted to the running instance. It points at
        // the design endpoint on port 4097, authenticated with the local password.
        val cfg = buildJsonObject {
            put("type", "remote")
            put("url", "http://127.0.0.1:4097/design")
            put("enabled", true)
            put("oauth", false)
            put("timeout", 90000)
            putJsonObject("headers") {
                put("Authorization", "Bearer ${app.store.localPassword()}")
            }
        }
        // Each step has its own runCatching, so a failure in one still lets the next run.
        runCatching { app.local.applyMcp("design", cfg) }
        runCatching { app.local.applyInstruction(GUIDE_PATH, guide) }

        // Only a server whose state is Running at this moment is told. Otherwise the settings take
        // effect whenever opencode next reads them.
        if (tellRunning && LocalServerService.state.value == LocalServerService.State.Running) {
            runCatching {
                // The running instance is reached on port 4096, separate from the design
                // endpoint's 4097.
                val server = ServerConfig("http://127.0.0.1:4096", "opencode", app.store.localPassword())
                val body = buildJsonObject {
                    put("name", "design"); put("config", cfg)
                }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                // execute is synchronous, so the caller waits for the reply. The response is
                // closed without its status being read, and errors are dropped by runCatching.
                app.api.http.newCall(
                    app.api.buildRequest("/mcp", null, config = server).post(body).build()
                ).execute().close()
            }
        }
    }
}
