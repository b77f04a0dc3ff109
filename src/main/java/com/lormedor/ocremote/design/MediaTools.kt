/*
 * Runs a JSON-RPC tool server whose three tools (info, edit, status) inspect and edit photos and
 * videos by running a bundled Node script inside the phone's Ubuntu file tree. handle answers each
 * request, and call routes a tool call to info, edit or status. Before working, each tool calls
 * notReady, which copies the engine into the guest and starts a one-time background ffmpeg install
 * when ffmpeg is missing. An edit writes spec.json into a fresh job folder, starts the script, and
 * polls that folder's status.json for up to 45 seconds. Jobs are kept in memory, so status can
 * resume waiting on the same job.
 */
package com.lormedor.ocremote.design

import android.util.Base64
import com.lormedor.ocremote.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MediaTools {
    private const val HOME = "/root/.pocketcrew/media"
    private const val SCRIPT = "$HOME/media.mjs"
    const val GUIDE_PATH = "/root/.config/opencode/media-guide.md"

    /**
     * Parsed from the asset on first use; an asset that is not a JSON array makes that first
     * access throw.
     */
    private val tools: JsonArray by lazy {
        val src = App.instance.assets.open("media/tools.json").bufferedReader().readText()
        Json.parseToJsonElement(src) as JsonArray
    }

    private val guide: String by lazy {
        App.instance.assets.open("media/guide.md").bufferedReader().readText()
    }

    /**
     * Keyed by the 12-character job id; kept only in memory, so ids from before an app restart are
     * not found.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private class Job(val id: String, val dir: String, val process: Process)

    private val rootfs: java.io.File get() = App.instance.local.rootfs

    /**
     * Maps a guest path onto the host rootfs by dropping leading slashes, e.g. "/usr/bin/ffmpeg"
     * becomes rootfs/usr/bin/ffmpeg.
     */
    private fun host(guest: String) = java.io.File(rootfs, guest.trimStart('/'))

    /**
     * Builds a tool result with one text item, then an optional JPEG image item carrying base64
     * data.
     */
    private fun result(text: String, isError: Boolean = false, image: String? = null): JsonObject =
        buildJsonObject {
            putJsonArray("content") {
                add(buildJsonObject { put("type", "text"); put("text", text) })
                if (image != null) add(buildJsonObject {
                    put("type", "image"); put("data", image); put("mimeType", "image/jpeg")
                })
            }
            put("isError", isError)
        }

    /** A guest file as base64, or null if it is missing or too large. */
    private fun picture(guest: String?): String? {
        if (guest.isNullOrBlank()) return null
        return runCatching {
            val f = host(guest)
            // Files of 6,000,000 bytes or more are skipped; a read error also gives null through
            // runCatching.
            if (!f.isFile || f.length() >= 6_000_000) null
            else Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        }.getOrNull()
    }

    /** Copies the bundled media engine and its fonts into the guest, rewriting only what changed. */
    fun installEngine() {
        val am = App.instance.assets
        val dir = host(HOME)
        java.io.File(dir, "fonts").mkdirs()
        fun put(asset: String, to: java.io.File) {
            val data = am.open(asset).use { it.readBytes() }
            // The size check comes first, so a full byte comparison is only made when lengths
            // match; unchanged files are not rewritten.
            if (!to.exists() || to.length() != data.size.toLong() || !to.readBytes().contentEquals(data)) {
                to.writeBytes(data)
            }
        }
        put("media/media.mjs", java.io.File(dir, "media.mjs"))
        for (font in am.list("media/fonts") ?: emptyArray()) {
            put("media/fonts/$font", java.io.File(dir, "fonts/$font"))
        }
    }

    // ffmpeg is installed from Ubuntu's repos on first use.
    @Volatile private var installing = false
    /**
     * Holds the failure summary until notReady reports it once and clears it, so the next call
     * starts a new install.
     */
    @Volatile private var installFailed: String? = null
    /**
     * Last install output line, cut to 120 characters, shown in the "being installed" message.
     */
    @Volatile private var installNote = ""

    /**
     * Both binaries must exist; either one missing counts as not installed.
     */
    private fun hasFfmpeg() = host("/usr/bin/ffmpeg").exists() && host("/usr/bin/ffprobe").exists()

    @Synchronized private fun startInstall() {
        // While an install runs, repeated calls only report its progress (checked and set under
        // the lock, so two calls at once start one install).
        if (installing) return
        installing = true
        installFailed = null
        installNote = "starting"
        App.instance.scope.launch(Dispatchers.IO) {
            // Keeps the last 6 output lines to build the failure message; an exception from
            // runScript gives exit code -1.
            val tail = ArrayDeque<String>()
            val code = runCatching {
                // Tries installing without refreshing package lists first, and runs apt-get update
                // and a retry only if that fails.
                App.instance.local.runScript(
                    "export DEBIAN_FRONTEND=noninteractive\n" +
                        "apt-get install -y --no-install-recommends ffmpeg || " +
                        "{ apt-get update && apt-get install -y --no-install-recommends ffmpeg; }\n",
                    file = ".ocr-media-install.sh",
                ) { line ->
                    installNote = line.take(120); tail.addLast(line); if (tail.size > 6) tail.removeFirst()
                }
            }.getOrElse { installNote = it.message ?: "failed"; -1 }
            // Exit code 0 is not trusted alone: a missing binary also counts as failure. The
            // message is the last 400 characters of the tail, or "exit N" if there was no output.
            if (code != 0 || !hasFfmpeg()) {
                installFailed = tail.joinToString(" ").takeLast(400).ifBlank { "exit $code" }
            }
            // Cleared last, so a later notReady sees either the finished binaries or
            // installFailed.
            installing = false
        }
    }

    /** What the agent must say before it can edit, or null when it is ready. */
    private fun notReady(): String? {
        if (!App.instance.local.installed)
            return "The phone's Ubuntu is not installed, so photos and videos cannot be edited here."
        // Refreshes the engine files on every call; copy errors are ignored here.
        runCatching { installEngine() }
        if (hasFfmpeg()) return null
        // A failure is reported once and then cleared, so the following call falls through to
        // startInstall and retries.
        installFailed?.let {
            installFailed = null
            return "Installing the photo and video editor (ffmpeg) on this phone failed: $it. " +
                "Check the phone's internet; call the tool again to retry."
        }
        // Starts the install, or does nothing if one is already running; either way the caller
        // gets an error asking it to retry later.
        startInstall()
        return "The photo and video editor (ffmpeg) is being installed on this phone — one time only, " +
            "about 100 MB, a few minutes (now: ${installNote.ifBlank { "starting" }}). " +
            "Tell the person, wait about a minute, then call this tool again."
    }

    /**
     * Runs the script with the given subcommand and arguments; callers must read or drain stdout.
     */
    private fun node(vararg args: String): Process =
        App.instance.local.command(listOf("node", SCRIPT) + args).start()

    /**
     * Scans lines starting with "{" from last to first and returns the first that parses as an
     * object, e.g. "log\n{\"ok\":true}\n{bad" gives {"ok":true}.
     */
    private fun lastJson(out: String): JsonObject? =
        out.lineSequence().map { it.trim() }.filter { it.startsWith("{") }.toList().asReversed()
            .firstNotNullOfOrNull { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }

    private fun info(a: JsonObject): JsonObject {
        notReady()?.let { return result(it, isError = true) }
        val p = node("info", a.toString())
        // All output is read before waitFor, so the child cannot block on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        val j = lastJson(out)
            ?: return result("Could not look at the file: " + out.trim().takeLast(400), isError = true)
        // Accepts ok as a JSON true or the string "true"; anything else is an error.
        val ok = (j["ok"] as? JsonPrimitive)?.contentOrNull == "true"
        if (!ok) return result(j.str("error") ?: "Could not look at the file.", isError = true)
        return result(j.str("text") ?: "", image = picture(j.str("preview")))
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun statusOf(job: Job): JsonObject? = runCatching {
        // Read from the job folder on each poll; a missing or half-written file gives null,
        // treated as no state yet.
        Json.parseToJsonElement(java.io.File(host(job.dir), "status.json").readText()) as JsonObject
    }.getOrNull()

    // Waits up to ms for the job to finish, then reports where it stands.
    private fun waitFor(job: Job, ms: Long): JsonObject {
        val until = System.currentTimeMillis() + ms
        while (true) {
            val st = statusOf(job)
            val state = st?.str("state")
            if (state == "done" || state == "failed") return answer(job, st)
            // When the process has died, one more read after 300 ms catches a status written just
            // before exit.
            if (!job.process.isAlive) {
                Thread.sleep(300)
                statusOf(job)?.let { if (it.str("state") != "working") return answer(job, it) }
                return result("The edit stopped unexpectedly.", isError = true)
            }
            // The deadline is checked only after the state and process checks, so a finished job
            // is never reported as still working.
            if (System.currentTimeMillis() > until) return answer(job, st)
            Thread.sleep(500)
        }
    }

    private fun answer(job: Job, st: JsonObject?): JsonObject {
        val state = st?.str("state")
        return when {
            state == "done" -> result(st?.str("text") ?: "", image = picture(st?.str("preview")))
            state == "failed" -> result(st?.str("error") ?: "The edit failed.", isError = true)
            else -> {
                // Progress is a fraction, e.g. 0.374 becomes 37.4 and shows as 37%; a missing
                // value shows 0%.
                val pr = ((st?.get("progress") as? JsonPrimitive)?.doubleOrNull ?: 0.0) * 100
                result("Still working (${pr.toInt()}%). Call media_status with job \"${job.id}\" to wait for it.")
            }
        }
    }

    private fun edit(a: JsonObject): JsonObject {
        notReady()?.let { return result(it, isError = true) }
        // 12 hex characters from a random UUID with dashes removed.
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        val dir = "$HOME/jobs/$id"
        host(dir).mkdirs()
        java.io.File(host(dir), "spec.json").writeText(a.toString())
        val p = node("run", dir)
        // Output is drained and discarded in a daemon thread so the script never stalls on a full
        // stdout pipe.
        Thread { runCatching { p.inputStream.bufferedReader().forEachLine {} } }
            .apply { isDaemon = true }.start()
        val job = Job(id, dir, p)
        jobs[id] = job
        // Pruning runs after the new job is registered.
        cleanOld()
        // Returns the final result or a "still working" message naming the job id for
        // media_status.
        return waitFor(job, 45_000)
    }

    private fun status(a: JsonObject): JsonObject {
        // A missing job argument becomes "", which matches no job.
        val id = a.str("job").orEmpty()
        val job = jobs[id]
            ?: return result("No such edit (it may have been from before PocketCrew restarted).", isError = true)
        return waitFor(job, 45_000)
    }

    private fun cleanOld() = runCatching {
        // 86,400,000 ms is 24 hours; top-level entries older than that in jobs and media-work are
        // deleted, and errors are swallowed.
        val cut = System.currentTimeMillis() - 86_400_000L
        host("$HOME/jobs").listFiles()?.filter { it.lastModified() < cut }?.forEach { it.deleteRecursively() }
        host("$HOME/media-work").listFiles()?.filter { it.lastModified() < cut }?.forEach { it.deleteRecursively() }
    }

    /**
     * Any exception becomes an error result, so a tools/call request still gets a normal reply.
     */
    fun call(name: String, a: JsonObject): JsonObject = try {
        when (name) {
            "info" -> info(a)
            "edit" -> edit(a)
            "status" -> status(a)
            else -> result("Unknown tool " + name, isError = true)
        }
    } catch (e: Exception) {
        result(e.message ?: "The media tool failed.", isError = true)
    }

    // ---- MCP ----

    private fun reply(id: JsonElement, result: JsonObject) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); put("result", result)
    }

    /**
     * Returns null, meaning no reply, for messages without an id, without a method, or with a null
     * id; unknown methods get JSON-RPC error -32601.
     */
    fun handle(msg: JsonObject): JsonObject? {
        val id = msg["id"] ?: return null
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull ?: return null
        if (id is JsonNull) return null
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when (method) {
            "initialize" -> reply(id, buildJsonObject {
                // Echoes the client's requested protocol version, falling back to a fixed default.
                put("protocolVersion",
                    (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull ?: "2025-03-26")
                putJsonObject("capabilities") {
                    putJsonObject("tools") { put("listChanged", false) }
                }
                putJsonObject("serverInfo") { put("name", "media"); put("version", "1") }
                // The bundled guide is sent as the server's instructions.
                put("instructions", guide)
            })
            "tools/list" -> reply(id, buildJsonObject { put("tools", tools) })
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                reply(id, call(name, args))
            }
            "resources/list" -> reply(id, buildJsonObject { putJsonArray("resources") { } })
            "resources/templates/list" ->
                reply(id, buildJsonObject { putJsonArray("resourceTemplates") { } })
            "prompts/list" -> reply(id, buildJsonObject { putJsonArray("prompts") { } })
            "ping" -> reply(id, JsonObject(emptyMap()))
            else -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("error") {
                    put("code", -32601); put("message", "Method not found: $method")
                }
            }
        }
    }

    /** Point the agent at the tools and leave it the guide as an instruction file. */
    fun applyAgentConfig() {
        val app = App.instance
        // Does nothing until the guest Ubuntu is installed.
        if (!app.local.installed) return
        runCatching { installEngine() }
        val entry = buildJsonObject {
            put("type", "remote")
            put("url", "http://127.0.0.1:4097/media")
            put("enabled", true)
            put("oauth", false)
            put("timeout", 120000)
            // The bearer token is the app's local password, read each time this runs.
            putJsonObject("headers") { put("Authorization", "Bearer " + app.store.localPassword()) }
        }
        // Each config step's failure is ignored, so one failing step does not stop the next.
        runCatching { app.local.applyMcp("media", entry) }
        runCatching { app.local.applyInstruction(GUIDE_PATH, guide) }
    }
}
