/*
 * Serves a one-tool MCP server over JSON-RPC: handle routes each request by method, answering
 * initialize with the sharing guide as instructions, tools/list with the single tool descriptor,
 * and tools/call by passing the arguments to call. call checks the path against the workspace,
 * returns isError results for relative, outside, missing or folder paths, and otherwise returns a
 * text result with the file name, a readable size and an optional caption. applyAgentConfig
 * registers the server with the local agent at a loopback URL with a bearer password, and writes
 * the same guide as an instruction file.
 */
package com.lormedor.ocremote.design

import com.lormedor.ocremote.App
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The file-sharing tool for the agent on this phone, served as a small MCP
 * server. The agent names a finished file; the tool checks that the path
 * resolves inside the workspace through DesignStore.workspaceFile and
 * describes the file for the chat.
 */
object ShareTools {
    const val GUIDE_PATH = "/root/.config/opencode/share-guide.md"
    private const val GUIDE = """## Giving the person files

When you made something the person should have — a document, a spreadsheet, an image, a video, a
sound, a PDF, a zip, an app — call share_file with its full path once it is finished. It appears in
the chat as a card: pictures and videos are shown right there, other files can be opened or saved
wherever the person chooses. Share each finished deliverable (not scratch files), then say in a
sentence what it is."""

    /**
     * The tool is advertised under the name "file" and needs only path; caption is optional and is
     * shortened in call.
     */
    private val TOOL = buildJsonObject {
        put("name", "file")
        put(
            "description",
            "Give the person a file you made on this phone: it appears in the chat as a card " +
                "they can open (images, video, audio, PDF and text are previewed) and save where " +
                "they choose.",
        )
        putJsonObject("inputSchema") {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Full path of the file.")
                }
                putJsonObject("caption") {
                    put("type", "string")
                    put("description", "One short line about it (optional).")
                }
            }
            putJsonArray("required") { add("path") }
        }
    }

    /**
     * Wraps a message as a tool result holding one text item, so every outcome of call, failures
     * included, reaches the agent as tool output with isError set, not as a JSON-RPC error.
     */
    private fun text(t: String, isError: Boolean = false) = buildJsonObject {
        putJsonArray("content") {
            add(buildJsonObject {
                put("type", "text")
                put("text", t)
            })
        }
        put("isError", isError)
    }

    /** Validate and describe. */
    fun call(a: JsonObject): JsonObject {
        // A missing, null or non-primitive path becomes an empty string, and surrounding
        // whitespace is dropped, so it then fails the leading-slash check.
        val path = (a["path"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (!path.startsWith("/")) return text("Give the full path of the file.", isError = true)
        // A null from workspaceFile is reported as outside the workspace; this runs before the
        // existence test, so such paths are never reported as missing.
        val f = DesignStore.workspaceFile(path)
            ?: return text("$path is not inside this phone's workspace.", isError = true)
        if (!f.exists()) return text("$path does not exist.", isError = true)
        if (!f.isFile) return text("$path is a folder; share the files in it (or zip it first).", isError = true)

        // KB uses integer division and rounds down: 1536 bytes gives "1 KB" and 1048575 gives
        // "1023 KB", while 3670016 bytes gives "3.5 MB", formatted in the default locale.
        val size = f.length().let {
            when {
                it < 1024 -> "$it B"
                it < 1024 * 1024 -> "${it / 1024} KB"
                else -> "%.1f MB".format(it / (1024.0 * 1024.0))
            }
        }
        // The caption is cut to 300 characters and is not trimmed; when it is absent, nothing is
        // added after the summary line.
        val caption = (a["caption"] as? JsonPrimitive)?.contentOrNull?.take(300)
        return text("[file $path]\n${f.name} · $size — it is in the chat now as a card the person can open and save.${caption?.let { "\n$it" }.orEmpty()}")
    }

    private fun reply(id: JsonElement, result: JsonObject) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("result", result)
    }

    /** Answers one JSON-RPC message; messages without an id get no reply. */
    fun handle(msg: JsonObject): JsonObject? {
        val id = msg["id"]
        // A message with no string method gets no reply. Neither does one with a missing or null
        // id, so notifications get neither a result nor an error.
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull ?: return null
        if (id == null || id is JsonNull) return null
        // Missing or non-object params fall back to an empty object, so the lookups below yield
        // null instead of failing.
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        when (method) {
            "initialize" -> return reply(id, buildJsonObject {
                put(
                    "protocolVersion",
                    (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull ?: "2025-03-26",
                )
                putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                putJsonObject("serverInfo") {
                    put("name", "share")
                    put("version", "1")
                }
                put("instructions", GUIDE)
            })
            "ping" -> return reply(id, JsonObject(emptyMap()))
            "tools/list" -> return reply(id, buildJsonObject { putJsonArray("tools") { add(TOOL) } })
            "tools/call" -> return reply(id, call(params["arguments"] as? JsonObject ?: JsonObject(emptyMap())))
            "prompts/list" -> return reply(id, buildJsonObject { putJsonArray("prompts") {} })
            "resources/list" -> return reply(id, buildJsonObject { putJsonArray("resources") {} })
            "resources/templates/list" -> return reply(id, buildJsonObject { putJsonArray("resourceTemplates") {} })
            else -> {}
        }
        // Any method not matched above falls through to a method-not-found error with code -32601,
        // carrying the request's id.
        return buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            putJsonObject("error") {
                put("code", -32601)
                put("message", "Method not found: $method")
            }
        }
    }

    /** Give the agent the file tool and teach it to use it, when the local
     *  agent is installed. */
    fun applyAgentConfig() {
        val app = App.instance
        // Without an installed local agent nothing is registered or written.
        if (!app.local.installed) return
        val entry = buildJsonObject {
            put("type", "remote")
            put("url", "http://127.0.0.1:4097/share")
            put("enabled", true)
            put("oauth", false)
            // The bearer token is whatever localPassword returns when this runs, so the agent
            // entry reflects the password at the time of the call.
            putJsonObject("headers") { put("Authorization", "Bearer ${app.store.localPassword()}") }
        }
        // Each step runs under its own runCatching, so a failed server registration still lets the
        // guide be written, and no failure reaches the caller.
        runCatching { app.local.applyMcp("share", entry) }
        runCatching { app.local.applyInstruction(GUIDE_PATH, GUIDE) }
    }
}
