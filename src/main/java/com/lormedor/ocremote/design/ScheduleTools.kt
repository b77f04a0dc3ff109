package com.lormedor.ocremote.design

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.push.Push
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Scheduled tasks: a prompt the agent on this phone runs on its own at a set time (again every
 * [Task.every] ms when that is above 0). Tasks are kept in `files/schedule.json`.
 */
object ScheduleTools {
    data class LastRun(
        val at: Long,
        val state: String,
        val sessionId: String? = null,
        val directory: String? = null,
        val summary: String? = null,
    )

    data class Task(
        val id: String,
        val name: String,
        val prompt: String,
        val directory: String,
        val model: String?,
        val next: Long,
        val every: Long,
        val lastRun: LastRun?,
    )

    private val tasks = LinkedHashMap<String, Task>()
    /** Ids of the tasks being run now. */
    val running: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val file get() = File(App.instance.filesDir, "schedule.json")

    /** Reads the saved tasks. */
    @Synchronized
    fun load() {
        val arr = runCatching { Json.parseToJsonElement(file.readText()) as JsonArray }.getOrNull() ?: return
        tasks.clear()
        for (e in arr) {
            val o = e as? JsonObject ?: continue
            val id = o.s("id") ?: continue
            val r = o["lastRun"] as? JsonObject
            tasks[id] = Task(id, o.s("name") ?: id, o.s("prompt") ?: "", o.s("directory") ?: "", o.s("model"),
                o.l("next") ?: 0L, o.l("every") ?: 0L,
                r?.let { LastRun(it.l("at") ?: 0L, it.s("state") ?: "", it.s("sessionId"), it.s("directory"), it.s("summary")) })
        }
    }

    @Synchronized
    private fun save() {
        val arr = buildJsonArray {
            for (t in tasks.values) add(buildJsonObject {
                put("id", t.id); put("name", t.name); put("prompt", t.prompt); put("directory", t.directory)
                put("model", t.model); put("next", t.next); put("every", t.every)
                t.lastRun?.let { r ->
                    putJsonObject("lastRun") {
                        put("at", r.at); put("state", r.state); put("sessionId", r.sessionId)
                        put("directory", r.directory); put("summary", r.summary)
                    }
                }
            })
        }
        file.writeText(arr.toString())
    }

    /** Replaces one task with [fn] of it and saves. */
    @Synchronized
    fun update(id: String, fn: (Task) -> Task) {
        val t = tasks[id] ?: return
        tasks[id] = fn(t)
        save()
    }

    /** Starts every task whose time has come and sets its next time (0 = no more runs). */
    fun due() {
        val app = App.instance
        val now = System.currentTimeMillis()
        val ready = synchronized(this) { tasks.values.filter { it.next in 1..now && it.id !in running } }
        for (t in ready) {
            running.add(t.id)
            update(t.id) { it.copy(next = if (it.every > 0) now + it.every - (now - it.next) % it.every else 0L) }
            app.scope.launch { fireTask(now, t, app) }
        }
    }

    /** The agent server on this phone. */
    fun localConfig() = ServerConfig(LocalRuntime.URL, "opencode", App.instance.store.localPassword())

    /** Starts the agent server on this phone if needed; true once it answers. */
    suspend fun ensureServer(): Boolean {
        val app = App.instance
        if (!app.local.installed) return false
        val pw = app.store.localPassword()
        val until = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < until) {
            when (LocalServerService.state.value) {
                LocalServerService.State.Running -> if (LocalServerService.healthy(pw)) return true
                LocalServerService.State.Stopped, LocalServerService.State.Crashed ->
                    withContext(Dispatchers.Main) { LocalServerService.start(app) }
                LocalServerService.State.Starting -> {}
            }
            delay(2_000)
        }
        return false
    }

    /** Sends one request to the agent on this phone and returns the reply body;
     *  a failed status becomes an error carrying the start of the reply. */
    suspend fun call(
        method: String,
        path: String,
        dir: String,
        body: JsonElement? = null,
    ): String = withContext(Dispatchers.IO) {
        val app = App.instance
        val rb = app.api.buildRequest(path, dir, config = ScheduleTools.localConfig())
        if (body != null) rb.method(method, body.toString().toRequestBody("application/json".toMediaType()))
        else rb.method(method, null)
        // The blocking call runs on the IO pool, and `use` closes the response on both the
        // return and the throw.
        app.api.http.newCall(rb.build()).execute().use { r ->
            val t = r.body?.string() ?: ""
            // Throws IllegalStateException with at most 160 characters of the reply.
            if (!r.isSuccessful) error(
                "The agent on this phone said ${r.code}: ${t.take(160)}",
            )
            return@withContext t
        }
    }
}

/**
 * The "brain" of scheduled tasks. When one comes due: we create a session, give it the
 * instruction, wait for the agent to finish, leave the summary, and notify it.
 */

/** Runs a task and leaves the summary/session in its record. Shows the notification when finished. */
private suspend fun fireTask(now: Long, t: ScheduleTools.Task, app: App) {
    // Start as failed so the catch and finally blocks always have a state to save, even if nothing
    // was created.
    var last = ScheduleTools.LastRun(now, "failed")
    try {
        if (!ScheduleTools.ensureServer()) error("The agent on this phone could not start.")
        // A blank directory falls back to "/root".
        val dir = t.directory.ifBlank { "/root" }
        // 1) Create a session titled with the "⏰" prefix.
        val made = ScheduleTools.call(
            "POST", "/session", dir,
            buildJsonObject { put("title", "⏰ ${t.name}") }
        )
        val sid = ((Json.parseToJsonElement(made) as JsonObject)["id"] as JsonPrimitive).content
        // Record the session before polling so that a later exception keeps the session id and
        // directory in the failed result.
        last = ScheduleTools.LastRun(now, "running", sessionId = sid, directory = dir)
        ScheduleTools.update(t.id) { it.copy(lastRun = ScheduleTools.LastRun(now, "running", sessionId = sid, directory = dir)) }

        // 2) Give it the instruction. A "nudge" is added so it does it on its own and
        //    finishes with a short summary (there is nobody to answer its questions here).
        ScheduleTools.call(
            "POST", "/session/$sid/prompt_async", dir,
            buildJsonObject {
                putJsonArray("parts") {
                    add(buildJsonObject {
                        put("type", "text")
                        put("text", t.prompt + "\n\n(This is the scheduled task \"${t.name}\". " +
                            "Nobody is watching this chat: do it on your own, without asking questions, " +
                            "and finish with a short summary of the result in a few lines.)")
                    })
                }
                // The model it uses. If it comes as "provider/model" we split it;
                // if not (or nothing), it omits it.
                t.model?.takeIf { it.contains('/') }?.let { m ->
                    putJsonObject("model") {
                        // For "a/b/c", providerID is "a" and modelID is "b/c".
                        put("providerID", m.substringBefore('/'))
                        put("modelID", m.substringAfter('/'))
                    }
                }
            }
        )

        // 3) Wait for it to finish. Let's watch /session/status
        //    until it stops being "busy" (or we run out of patience).
        val deadline = System.currentTimeMillis() + 180 * 60_000L
        var started = false
        while (System.currentTimeMillis() < deadline) {
            delay(5_000)
            // An unreadable status reply skips this round and polling continues.
            val st = runCatching {
                Json.parseToJsonElement(ScheduleTools.call("GET", "/session/status", dir)) as JsonObject
            }.getOrNull() ?: continue
            val type = ((st[sid] as? JsonObject)?.get("type") as? JsonPrimitive)?.contentOrNull
            if (type == "busy" || type == "retry") { started = true; continue }
            // Stop once a busy phase has ended. If busy or retry is never seen, stop 30 s after
            // the start, because the deadline minus 180 minutes is the start time. A session
            // missing from the status map counts as idle.
            if (started || System.currentTimeMillis() - (deadline - 180 * 60_000L) > 30_000) break
        }

        // 4) Read what it answered and extract the summary. We look at the LAST assistant
        //    message, and if it has error, we report that instead of a summary.
        val msgs = runCatching {
            Json.parseToJsonElement(ScheduleTools.call("GET", "/session/$sid/message", dir)) as JsonArray
        }.getOrNull()
        var summary = ""
        var err: String? = null
        if (msgs != null) {
            // We go from the end.
            for (m in msgs.reversed()) {
                val o = m as? JsonObject ?: continue
                val info = o["info"] as? JsonObject ?: continue
                if (info["role"]?.let { (it as JsonPrimitive).content } != "assistant") continue
                (info["error"] as? JsonObject)?.let { e ->
                    err = ((e["data"] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
                        ?: (e["name"] as? JsonPrimitive)?.contentOrNull
                }
                // Its text: the "text" parts of the message, minus markup.
                summary = (o["parts"] as? JsonArray ?: JsonArray(emptyList()))
                    .mapNotNull { p ->
                        val po = p as? JsonObject
                        // Markup runs are removed, whitespace collapses, and the text is capped at
                        // 400 chars, so "## **Ok**\n`x`" becomes "Ok x".
                        if ((po?.get("type") as? JsonPrimitive)?.content == "text") (po?.get("text") as? JsonPrimitive)?.contentOrNull else null
                    }
                    .joinToString("\n")
                    .replace(Regex("[#*`_>]+"), "")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(400)
                // Only the newest assistant message counts, even if it has no text.
                break
            }
        }
        last = if (err == null) ScheduleTools.LastRun(now, "done", sid, dir, summary.ifBlank { "Done." })
        else ScheduleTools.LastRun(now, "failed", sid, dir, err!!.take(300))
    } catch (e: Exception) {
        // copy keeps any session id and directory already recorded. Messages are cut to 300 chars.
        last = last.copy(state = "failed", summary = (e.message ?: "It could not run.").take(300))
    } finally {
        // Runs on every outcome, so the task never stays marked as running and its last run is
        // always saved.
        ScheduleTools.running.remove(t.id)
        ScheduleTools.update(t.id) { it.copy(lastRun = last) }
        // 5) Notify when finished.
        runCatching {
            // A notification failure is swallowed, so it cannot undo the saved result.
            Push.show(
                app,
                buildMap {
                    put("kind", "schedule")
                    put("title", t.name)
                    put("key", t.id)
                    put("body", if (last.state == "done") (last.summary ?: "") else "Failed: ${last.summary ?: ""}")
                    last.sessionId?.let { put("sessionId", it) }
                    last.directory?.let { put("directory", it) }
                    put("place", "phone")
                }
            )
        }
    }
}
