/*
 * Keeps a registry of phone copies of computer folders, saved as JSON, and runs sync rounds that
 * reconcile each copy's files and chats with its linked computer. A round (syncOne) takes a
 * per-project mutex and, on the IO dispatcher, first calls files, which sends phone hashes to the
 * computer's plan endpoint, then applies conflicts, deletions, batched pulls and pushes, and
 * reports the resulting hashes. It then calls chats, which does the same for sessions through the
 * phone's local agent. The project list lives in the projects flow and is rewritten only through
 * save, under the object's monitor, while busy holds per-project progress text that say sets and
 * clears. startAuto runs syncAll every 15 seconds until stopAuto cancels it, and bring registers
 * and syncs a new copy, dropping it again if that first round fails.
 */
package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.local.LocalServerService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps phone copies of a computer's projects in step with the computer:
 * files both ways and chats, over the /__link/psync endpoints.
 */
object ProjectSync {

    /** Files bigger than this are not synced. */
    private const val MAX_FILE = 52_428_800L

    /** Upper size of one push batch. */
    private const val MAX_PUSH = 41_943_040L

    /**
     * Current registry, kept equal to the file by save; mutations derive the new list from .value
     * under synchronized(this) so concurrent changes are not lost.
     */
    val projects = MutableStateFlow<List<SyncedProject>>(emptyList())

    /** id → what is happening right now, cleared when done. */
    val busy = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * JSON array of SyncedProject objects in the app's private files dir, read by load and written
     * by save.
     */
    private fun file() = File(App.instance.filesDir, "project-sync.json")

    /**
     * Per-project hash cache used by phoneFiles; each value has the form size:mtime:sha.
     */
    internal fun hashFile(id: String) = File(App.instance.filesDir, "psync-hash-$id.json")

    /**
     * Any failure (missing file, bad JSON, a non-array) yields an empty list; entries that are not
     * objects, or for which SyncedProject.of gives null, are dropped.
     */
    fun load() {
        projects.value = runCatching {
            (Json.parseToJsonElement(file().readText()) as JsonArray)
                .mapNotNull { (it as? JsonObject)?.let { o -> SyncedProject.of(o) } }
        }.getOrDefault(emptyList())
    }

    /**
     * Publishes the list before writing it; not locked itself, so callers that build the list from
     * projects.value hold the monitor.
     */
    internal fun save(list: List<SyncedProject>) {
        projects.value = list
        val f = file()
        // The temp file is renamed over the real one, so an interrupted write leaves the old file
        // intact; if the rename fails, the content is written directly and the temp file removed.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(JsonArray(list.map { it.toJson() }).toString())
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
    }

    /**
     * Read-modify-write under the monitor; an id that is not in the list leaves the entries
     * unchanged, but the list is still saved.
     */
    private fun update(id: String, f: (SyncedProject) -> SyncedProject) =
        synchronized(this) { save(projects.value.map { if (it.id == id) f(it) else it }) }

    /**
     * null removes the entry, otherwise the text is set or replaced; a new immutable map is
     * published each time, and the lock stops two calls from losing each other's entries.
     */
    private fun say(id: String, text: String?) {
        synchronized(this) { busy.value = if (text == null) busy.value - id else busy.value + (id to text) }
    }

    /**
     * Exact string match on phoneDir, with none of the normalisation samePc applies.
     */
    fun syncedFor(phoneDir: String) = projects.value.find { it.phoneDir == phoneDir }

    // ---- transport --------------------------------------------------

    fun configOf(c: LinkedComputer) = ServerConfig(c.url, "pocketcrew", c.key)

    /**
     * Built on first use from the app's shared client, with 600-second read and write timeouts,
     * since pull and push bodies can run to tens of megabytes.
     */
    internal val client: OkHttpClient by lazy {
        App.instance.api.http.newBuilder()
            .readTimeout(600, TimeUnit.SECONDS)
            .writeTimeout(600, TimeUnit.SECONDS)
            .build()
    }
    private val jsonType = "application/json".toMediaType()
    private val binType = "application/octet-stream".toMediaType()

    /**
     * Blocking POST of body to /__link/psync/<op> that returns the raw response bytes; binary
     * picks octet-stream over JSON, and callers run it on Dispatchers.IO.
     */
    private fun call(cfg: ServerConfig, op: String, body: ByteArray, binary: Boolean,
                     query: Map<String, String> = emptyMap()): ByteArray {
        val req = App.instance.api
            .buildRequest("/__link/psync/$op", null, query, cfg)
            .post(body.toRequestBody(if (binary) binType else jsonType))
            .build()
        client.newCall(req).execute().use { res ->
            val data = res.body?.bytes() ?: ByteArray(0)
            if (!res.isSuccessful) {
                // Error bodies are read as a JSON object with a message; anything else gives null,
                // which falls through to the generic status-code message.
                val msg = runCatching {
                    (Json.parseToJsonElement(String(data)) as JsonObject).s("message")
                }.getOrNull()
                // A computer with an older PocketCrew doesn't know these endpoints.
                if ((res.code == 404 && msg == "Not found") ||
                    (res.code == 400 && msg == "A full path is needed"))
                    // Only these two exact status and message pairs are taken to mean the computer
                    // lacks the endpoints, and they are replaced by advice to update.
                    throw ApiException(res.code,
                        "Update PocketCrew on the computer first (This computer → Check for updates, 0.4.19 or newer).")
                throw ApiException(res.code, msg ?: "The computer said ${res.code}")
            }
            return data
        }
    }

    /**
     * A response that is not a JSON object throws ClassCastException, which syncOne records on the
     * project like any other error.
     */
    internal fun callJson(cfg: ServerConfig, op: String, body: JsonElement): JsonObject =
        Json.parseToJsonElement(String(call(cfg, op, body.toString().toByteArray(), false))) as JsonObject

    // ---- the files, over there and here ------------------------------

    /** Never scanned and never written to. */
    private val NEVER = setOf("", "node_modules")

    /** Not scanned unless the project is a git repository. */
    private val SKIP_DIRS = setOf(
        "", "node_modules", "vendor", "build", "dist", "out", ".next", "",
        ".svelte-kit", ".gradle", ".kotlin", "target",
        "__pycache__", ".venv", "venv", ".cache", ".turbo", ".parcel-cache",
        "coverage", ".idea", "", ".dart_tool", "Pods", ".terraform",
        ".wrangler", TEMP_UPLOADS)

    /**
     * phoneDir is joined under the local rootfs with its leading slashes trimmed, e.g.
     * /projects/app becomes <rootfs>/projects/app.
     */
    private fun root(p: SyncedProject) = File(App.instance.local.rootfs, p.phoneDir.trimStart('/'))

    /** The file for a relative path from the computer, or null if it would leave [dir]. */
    private fun safe(dir: File, rel: String): File? {
        // Blank and absolute paths are refused outright.
        if (rel.isBlank() || rel.startsWith("/")) return null
        // Any segment that is empty, ".", ".." or in NEVER gives null, e.g. both "src/../x" and
        // "a//b".
        if (rel.split('/').any { it.isEmpty() || it == "." || it == ".." || it in NEVER }) return null
        val f = File(dir, rel)
        // The canonical check also catches symlinked folders that lead outside dir; the separator
        // suffix stops a sibling like /p/abc from passing for dir /p/ab, and dir itself is never
        // returned.
        return if (f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) f else null
    }

    /** Relative path → SHA-1 of every file in the phone copy; hashes are cached by size and time. */
    private fun phoneFiles(p: SyncedProject): Map<String, String> {
        // Missing or malformed cache (including non-primitive values) means an empty map, so every
        // file is hashed again.
        val dir = root(p)
        val cacheF = hashFile(p.id)
        val cache = runCatching {
            (Json.parseToJsonElement(cacheF.readText()) as JsonObject)
                .mapValues { (it.value as JsonPrimitive).content }
        }.getOrDefault(emptyMap())
        // next becomes the new cache and holds only the files seen in this walk, so deleted files
        // drop out of it.
        val next = HashMap<String, String>()
        val out = HashMap<String, String>()

        // Recursive walk; rel is the path from the root, joined with '/'.
        fun walk(d: File, rel: String) {
            // listFiles gives null for an unreadable folder, which is skipped silently.
            val list = d.listFiles() ?: return
            for (f in list) {
                val r = if (rel.isEmpty()) f.name else rel + "/" + f.name
                // Symbolic links are neither followed nor listed.
                if (Files.isSymbolicLink(f.toPath())) continue
                if (f.isDirectory) {
                    // NEVER names are always skipped, SKIP_DIRS names only outside git projects,
                    // and the plan's skipDirs entries are matched as full relative paths with a
                    // trailing slash, e.g. "web/build/".
                    if (f.name !in NEVER && (p.git || f.name !in SKIP_DIRS) && !p.skipDirs.contains("$r/"))
                        walk(f, r)
                } else if (f.isFile && f.length() <= MAX_FILE) {
                    val key = "${f.length()}:${f.lastModified()}"
                    val hit = cache[r]
                    // The cached hash is reused only when the entry starts with the current size
                    // and mtime, e.g. an entry "120:5000:ab…" for a 120-byte file with mtime 5000
                    // gives "ab…" without reading the file.
                    val sha = if (hit != null && hit.startsWith("$key:")) hit.substringAfterLast(':') else sha1(f)
                    next[r] = "$key:$sha"
                    out[r] = sha
                }
            }
        }

        // A missing root yields an empty map, and the cache is rewritten empty.
        if (dir.isDirectory) walk(dir, "")
        // A failed cache write is ignored; the next run simply hashes again.
        runCatching {
            cacheF.writeText(JsonObject(next.mapValues { JsonPrimitive(it.value) }).toString())
        }
        return out
    }

    /**
     * Streams the file in 64 KiB chunks, so memory does not grow with file size; each digest byte
     * is then formatted and joined.
     */
    private fun sha1(f: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        FileInputStream(f).use { i ->
            val b = ByteArray(65536)
            while (true) {
                val n = i.read(b)
                if (n < 0) break
                md.update(b, 0, n)
            }
        }
        return md.digest().joinToString("") { "".format(it) }
    }

    /** gzip'ed stream of (path length, path, size, bytes) records. */
    private fun pack(files: List<Pair<String, File>>): ByteArray {
        // Each record is a 4-byte path length, the path's UTF-8 bytes, a 4-byte size, then the
        // whole file read into memory, all inside one gzip stream.
        val bos = ByteArrayOutputStream()
        // Closing through use writes the gzip trailer before bos is read below; reading first
        // would give a truncated stream.
        DataOutputStream(GZIPOutputStream(bos)).use { o ->
            for ((rel, f) in files) {
                val p = rel.toByteArray()
                val b = f.readBytes()
                o.writeInt(p.size)
                o.write(p)
                o.writeInt(b.size)
                o.write(b)
            }
        }
        return bos.toByteArray()
    }

    /**
     * Inverse of pack, calling each once per record in stream order.
     */
    private fun unpack(bytes: ByteArray, each: (String, ByteArray) -> Unit) {
        DataInputStream(GZIPInputStream(ByteArrayInputStream(bytes))).use { i ->
            while (true) {
                // EOF at a record boundary is the normal end; EOF anywhere inside a record
                // propagates and fails the round.
                val pl = try { i.readInt() } catch (e: EOFException) { break }
                // Lengths that are negative or over MAX_FILE are refused before any array is
                // allocated for them.
                if (pl < 0 || pl > MAX_FILE) throw ApiException(0, "The computer sent a broken file list")
                val p = ByteArray(pl)
                i.readFully(p)
                val n = i.readInt()
                if (n < 0 || n > MAX_FILE) throw ApiException(0, "The computer sent a broken file list")
                val b = ByteArray(n)
                i.readFully(b)
                each(String(p), b)
            }
        }
    }

    /**
     * Missing parent folders are created; the dot-named temp file sits in the same folder, so the
     * rename stays on one filesystem, and if it fails the bytes are written directly.
     */
    private fun write(f: File, b: ByteArray) {
        f.parentFile?.mkdirs()
        val t = File(f.parentFile, "." + f.name + "")
        t.writeBytes(b)
        if (!t.renameTo(f)) { f.writeBytes(b); t.delete() }
    }

    /**
     * Blocking. It hashes the phone copy, asks for a plan, stores changed settings, copies
     * conflicts, deletes, pulls, pushes, then reports the final hashes to done.
     */
    internal fun files(p: SyncedProject, cfg: ServerConfig, tell: (String) -> Unit) {
        val dir = root(p)
        // Created so the first round of a new project has a folder to write into.
        dir.mkdirs()
        tell("Comparing files…")
        val mine = phoneFiles(p)
        val plan = callJson(cfg, "plan", buildJsonObject {
            put("", p.id)
            putJsonObject("files") { mine.forEach { (k, v) -> put(k, v) } }
        })
        // A missing git flag keeps the stored one; git and skipDirs are saved only when they
        // change, and they shape the next phoneFiles walk.
        val skip = (plan["skipDirs"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        val git = plan.b("") ?: p.git
        if (skip != p.skipDirs || git != p.git) update(p.id) { it.copy(git = git, skipDirs = skip) }

        // Entries without a path are dropped; a missing or non-numeric size becomes 0.
        val pull = (plan["pull"] as? JsonArray)?.mapNotNull { e ->
            (e as? JsonObject)?.let { o ->
                o.s("path")?.let { path ->
                    path to ((o["size"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L)
                }
            }
        } ?: emptyList()
        // Mutable because conflict copies are appended to it below.
        val push = ((plan["push"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList())
            .toMutableList()
        val delete = (plan["deletePhone"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

        // A conflict: the phone's version is copied to the name the plan gives and sent over too.
        (plan["conflicts"] as? JsonArray)?.forEach { e ->
            val o = e as? JsonObject ?: return@forEach
            // Both names go through safe, and either failing skips the entry.
            val from = o.s("path")?.let { safe(dir, it) } ?: return@forEach
            val to = o.s("")?.let { safe(dir, it) } ?: return@forEach
            // This runs before pulling, so if the plan also pulls that path, the copy is still the
            // phone's version; a missing phone file means no copy is made.
            if (from.isFile) {
                write(to, from.readBytes())
                push.add(o.s("")!!)
            }
        }

        // Only regular files are deleted; folders, rejected paths and any folders left empty stay.
        for (rel in delete) safe(dir, rel)?.let { if (it.isFile) it.delete() }

        // Each request asks for all paths still outstanding, and a reply may cover only some, e.g.
        // 10 asked and 4 returned means the next request asks for 6.
        var todo = pull.map { it.first }
        var got = 0
        while (todo.isNotEmpty()) {
            tell("Taking files from " + p.computerName + "" + got + "/" + pull.size)
            val bytes = buildJsonObject {
                put("", p.id)
                put("paths", JsonArray(todo.map { JsonPrimitive(it) }))
            }.toString().toByteArray()
            val done = HashSet<String>()
            unpack(call(cfg, "pull", bytes, false)) { rel, b ->
                safe(dir, rel)?.let { write(it, b) }
                done.add(rel)
            }
            // Without this, a reply with no records while paths remain would repeat the request
            // forever.
            if (done.isEmpty()) throw ApiException(0, "The computer sent nothing for ${todo.first()}")
            got += done.size
            todo = todo.filter { it !in done }
        }

        if (push.isNotEmpty()) {
            // Paths that are rejected, missing or not regular files are dropped without error.
            val files = push.mapNotNull { rel -> safe(dir, rel)?.takeIf { it.isFile }?.let { rel to it } }
            var batch = ArrayList<Pair<String, File>>()
            var size = 0L
            var sent = 0
            fun flush() {
                if (batch.isEmpty()) return
                tell("Sending files to " + p.computerName + "" + sent + "/" + files.size)
                call(cfg, "push", pack(batch), true, mapOf("" to p.id))
                sent += batch.size
                batch = ArrayList()
                size = 0L
            }
            for (f in files) {
                // Greedy batching by size: a file that would lift the batch over MAX_PUSH (40 MiB)
                // flushes first, e.g. 30 MiB plus a 15 MiB file goes as two batches; the size
                // check lets one oversize file go alone.
                if (size > 0L && size + f.second.length() > MAX_PUSH) flush()
                batch.add(f)
                size += f.second.length()
            }
            // Sends the last partial batch.
            flush()
        }

        // Re-reads the project because the update above may have changed git or skipDirs; first
        // throws if the project was removed during the round.
        val now = phoneFiles(projects.value.first { it.id == p.id })
        // Sends the phone's hashes after this round, so the reported state includes what was
        // pulled, deleted and copied.
        callJson(cfg, "done", buildJsonObject {
            put("", p.id)
            putJsonObject("files") { now.forEach { (k, v) -> put(k, v) } }
        })
    }

    // ---- the chats, through the phone's own agent ---------------------

    private fun local() = ServerConfig("http://127.0.0.1:4096", "opencode", App.instance.store.localPassword())

    /**
     * GET against the phone's own agent on the fixed loopback address with the stored local
     * password; any non-2xx status throws with just the code.
     */
    private fun localGet(path: String, dir: String): JsonElement {
        val req = App.instance.api.buildRequest(path, dir, emptyMap(), local()).get().build()
        client.newCall(req).execute().use { res ->
            val t = res.body?.string() ?: ""
            if (!res.isSuccessful) throw ApiException(res.code, "The phone's agent said ${res.code}")
            return Json.parseToJsonElement(t)
        }
    }

    /** Top-level chats of the project on the phone → last update time. */
    private fun phoneChats(p: SyncedProject): Map<String, Long> {
        // Only top-level sessions whose directory equals phoneDir exactly are kept; a non-array
        // reply counts as no sessions.
        val list = localGet("/session", p.phoneDir) as? JsonArray ?: emptyList()
        return list.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            if (o.s("directory") != p.phoneDir) return@mapNotNull null
            val parent = o["parentID"]
            // A parent that is absent or JSON null marks a top-level chat; any other value
            // excludes the session.
            if (parent != null && parent !is JsonNull) return@mapNotNull null
            // The update time is parsed as a double and truncated, so "1.5e3" gives 1500, and a
            // missing value gives 0.
            val up = ((o["time"] as? JsonObject)?.get("updated") as? JsonPrimitive)
                ?.content?.toDoubleOrNull()?.toLong() ?: 0L
            // Sessions without that field are dropped rather than failing the list.
            o.s("")?.let { it to up }
        }.toMap()
    }

    /** The messages up to the first assistant reply that is still being written. */
    private fun finished(messages: JsonArray): JsonArray {
        // Entries without an info object are skipped; the first assistant message with neither a
        // completed time nor an error ends the list, e.g. user, done reply, user, running reply
        // keeps the first three.
        val out = ArrayList<JsonElement>()
        for (m in messages) {
            val info = (m as? JsonObject)?.get("info") as? JsonObject ?: continue
            val done = (info["time"] as? JsonObject)?.get("completed")
            if (info.s("role") == "assistant" && (done == null || done is JsonNull) && info["error"] == null) break
            out.add(m)
        }
        return JsonArray(out)
    }

    internal suspend fun chats(p: SyncedProject, cfg: ServerConfig, tell: (String) -> Unit) {
        val app = App.instance
        // With the local server stopped, chats are skipped and the round can still count as a
        // success.
        if (LocalServerService.state.value != LocalServerService.State.Running) return
        val mine = phoneChats(p)
        val plan = callJson(cfg, "chats", buildJsonObject {
            put("", p.id)
            putJsonObject("chats") { mine.forEach { (k, v) -> put(k, v) } }
        })
        val pull = (plan["pull"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        val push = (plan["push"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

        pull.forEachIndexed { i, id ->
            tell("Bringing chats over… ${i + 1}/${pull.size}")
            val data = call(cfg, "exportChat", buildJsonObject {
                put("", p.id)
                put("chat", id)
            }.toString().toByteArray(), false)
            // Only letters, digits and underscores from the computer's id reach the file name and
            // the shell line.
            val name = "" + id.filter { it.isLetterOrDigit() || it == '_' } + ".json"
            // The file is written under rootfs/tmp, which the script sees as /tmp.
            val f = File(app.local.rootfs, "tmp/$name")
            f.parentFile?.mkdirs()
            f.writeBytes(data)
            val out = StringBuilder()
            try {
                // Runs the import in the project folder, quoted by sq (it's becomes 'it'\''s),
                // with stderr merged into the captured output.
                app.local.runScript(
                    "export HOME=/root\nexport OPENCODE_DISABLE_AUTOUPDATE=1 NO_COLOR=1\nexport PATH=/usr/local/bin:\$PATH\ncd " +
                        sq(p.phoneDir) + " && opencode import /tmp/" + name + " 2>&1\n",
                    file = ""
                ) { line -> out.append(line).append('\n') }
            } finally {
                // The temp file is removed whether or not the script throws.
                f.delete()
            }
            // Success is judged only by that text in the output; otherwise the last 200 characters
            // go into the error.
            if (!out.contains("Imported session"))
                throw ApiException(0, "Couldn't put a chat on the phone: " + out.toString().trim().takeLast(200))
        }

        push.forEachIndexed { i, id ->
            tell("Sending chats over… ${i + 1}/${push.size}")
            // Each pushed chat is sent as one body of session info and finished messages, with the
            // project and chat ids in the query.
            val info = localGet("/session/$id", p.phoneDir)
            val messages = finished(localGet("/session/$id/message", p.phoneDir) as? JsonArray ?: JsonArray(emptyList()))
            val body = buildJsonObject {
                put("info", info)
                put("messages", messages)
            }.toString().toByteArray()
            call(cfg, "importChat", body, true, mapOf("" to p.id, "chat" to id))
        }

        // Listed again after the imports, so the pulled chats appear in the report.
        val after = phoneChats(p)
        callJson(cfg, "chatsDone", buildJsonObject {
            put("", p.id)
            putJsonObject("chats") { after.forEach { (k, v) -> put(k, v) } }
        })
        // Refresh runs only when something was imported, and its failure is ignored.
        if (pull.isNotEmpty()) runCatching { app.state.refreshAll() }
    }

    /** Single-quotes a string for the shell. */
    private fun sq(s: String) = "'" + s.replace("'", "'\\''") + "'"

    // Per-project mutexes: a round asked for while one is running is skipped, not queued.
    private val locks = HashMap<String, Mutex>()

    /**
     * The computer is looked up fresh from the cloud list, and a missing or offline computer
     * throws a readable message instead of starting a round.
     */
    suspend fun syncNow(p: SyncedProject) {
        val c = App.instance.cloud.computers().firstOrNull { it.id == p.computerId }
            ?: throw ApiException(0, "${p.computerName} is not linked to this account any more.")
        if (!c.online)
            throw ApiException(0,
                "${p.computerName} is offline — the phone keeps working on its copy, and they catch up when it is on.")
        syncOne(p, configOf(c))
    }

    /** One round for every project whose computer is online; errors stay on the project. */
    suspend fun syncAll() {
        val app = App.instance
        // Returns quietly when there are no projects, the local environment is not installed, the
        // user is signed out, or the computer list fails.
        if (projects.value.isEmpty() || !app.local.installed || !app.cloud.signedIn) return
        val pcs = runCatching { app.cloud.computers() }.getOrNull() ?: return
        for (p in projects.value) {
            val c = pcs.find { it.id == p.computerId }
            if (c == null || !c.online) continue
            // Errors are swallowed here because syncOne has already stored them on the project.
            runCatching { syncOne(p, configOf(c)) }
        }
    }

    /**
     * Handle of the running loop; startAuto checks it so only one loop runs.
     */
    private var auto: Job? = null      // auto-sync loop

    /** Folders on the computer that can be brought over. */
    suspend fun computerProjects(c: LinkedComputer): List<String> = withContext(Dispatchers.IO) {
        // POSTs an empty body to paths; non-array paths give an empty list, and entries that are
        // not primitives are dropped.
        val body = Json.parseToJsonElement(String(call(configOf(c), "paths", ByteArray(0), false))) as JsonObject
        val paths = body["paths"] as? JsonArray ?: return@withContext emptyList()
        paths.mapNotNull { (it as? JsonPrimitive)?.content }
    }

    /**
     * One round for one project. A round already running for it is skipped;
     * on failure the error is remembered on the project and rethrown.
     */
    suspend fun syncOne(project: SyncedProject, cfg: ServerConfig, onProgress: (String) -> Unit = {}) {
        // One Mutex per project id, created on demand and kept; the HashMap is touched only under
        // synchronized(locks).
        val mutex = synchronized(locks) { locks.getOrPut(project.id) { Mutex() } }
        // A round that already holds the mutex makes this call return at once without doing
        // anything.
        if (mutex.isLocked) return           // auto loop colliding with a tap
        mutex.withLock {
            // Works on the registry's current copy and stops if the project has been removed.
            val p = projects.value.find { it.id == project.id } ?: return
            // Progress goes both to busy and to the caller's callback.
            val tell = { s: String -> say(p.id, s); onProgress(s) }
            try {
                withContext(Dispatchers.IO) {
                    files(p, cfg, tell)
                    // Re-read because files may have updated git or skipDirs.
                    val afterFiles = projects.value.find { it.id == p.id } ?: p
                    chats(afterFiles, cfg, tell)
                }
                update(p.id) { it.copy(last = System.currentTimeMillis(), error = null) }
            } catch (e: Exception) {
                // The message, or the class name if there is none, stays on the project until a
                // successful round clears it.
                update(p.id) { it.copy(error = e.message ?: e.javaClass.simpleName) }
                throw e
            } finally {
                // busy is cleared on success, failure and the early returns inside the lock.
                say(p.id, null)
            }
        }
    }

    /**
     * Bring a computer folder over as a phone copy, returning the registered
     * project — or the one that already owns that path.
     */
    suspend fun bring(computer: LinkedComputer, pcDir: String, onProgress: (String) -> Unit = {}): SyncedProject =
        withContext(Dispatchers.IO) {
            // Matching uses samePc, so "C:\Work\App\" finds a project registered as "c:/work/app".
            val existing = projects.value.find { samePc(it.pcDir, pcDir) }
            if (existing != null) return@withContext existing

            // The phone path mirrors the computer path under /projects, e.g. /home/u/app becomes
            // /projects/home/u/app, named app.
            val phoneDir = "/projects/" + pcDir.trimStart('/')
            val project = SyncedProject(
                id = UUID.randomUUID().toString(),
                computerId = computer.id, computerName = computer.name,
                pcDir = pcDir, phoneDir = phoneDir,
                name = pcDir.substringAfterLast('/'), created = System.currentTimeMillis())
            // Registered before syncing because syncOne returns without work for a project that is
            // not in the registry.
            synchronized(this@ProjectSync) { save(projects.value + project) }
            try {
                syncOne(project, configOf(computer), onProgress)
            } catch (e: Exception) {
                // A half-pulled folder must not stay registered as a project.
                synchronized(this@ProjectSync) { save(projects.value.filterNot { it.id == project.id }) }
                throw e
            }
            project
        }

    /** Stop keeping a project in step with its computer. */
    suspend fun stop(p: SyncedProject): Boolean = withContext(Dispatchers.IO) {
        // Only the registry entry and busy text are removed; the result is always true.
        synchronized(this@ProjectSync) { save(projects.value.filterNot { it.id == p.id }) }
        say(p.id, null)
        true
    }

    internal fun samePc(a: String, b: String) =
        a.replace('\\', '/').trimEnd('/').equals(b.replace('\\', '/').trimEnd('/'), ignoreCase = true)

    // ---- the loop ----------------------------------------------------

    fun startAuto() {
        // Returns if a loop is active; otherwise the registry is reloaded from disk first.
        if (auto?.isActive == true) return
        load()
        // Each pass runs syncAll and then waits 15 seconds; the delay is where cancellation ends
        // the loop.
        auto = App.instance.scope.launch {
            while (true) {
                syncAll()
                delay(15_000)
            }
        }
    }

    /**
     * Clearing the handle lets a later startAuto launch a new loop.
     */
    fun stopAuto() { auto?.cancel(); auto = null }
}
