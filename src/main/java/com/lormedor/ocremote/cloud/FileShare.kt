package com.lormedor.ocremote.cloud

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.s
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object FileShare {

    enum class Phase { Idle, Syncing, Done, Problem }

    data class Status(
        val phase: Phase = Phase.Idle,
        val text: String = "",            // one line to show
        val computer: String = "",        // name of the computer we talk to
        val direct: Boolean? = null,      // whether the computer was reached directly
        val at: Long = 0,                 // when this was last updated
        val notes: List<String> = emptyList()
    )

    val status = MutableStateFlow(Status())

    /** Files in the shared folder, newest first. */
    val items = MutableStateFlow<List<Item>>(emptyList())

    /** Live progress line. */
    val progress = MutableStateFlow("")

    /** Uris chosen by the share sheet, waiting to be imported. */
    val pending = MutableStateFlow<List<Uri>>(emptyList())

    val open = MutableStateFlow(false)

    data class Item(val rel: String, val size: Long, val modified: Long)

    /**
     * Matches device names with or without an extension, e.g. "con", "COM1.txt", "lpt9.log", in
     * any case.
     */
    private val RESERVED = Regex("^(con|prn|aux|nul|com\\d|lpt\\d)(\\..*)?$", RegexOption.IGNORE_CASE)
    private val JSON = "application/json".toMediaType()
    private val BYTES = "application/octet-stream".toMediaType()

    internal val ctx: Context get() = App.instance
    internal val prefs: SharedPreferences get() = ctx.getSharedPreferences("oc_share", Context.MODE_PRIVATE)

    // ---------- folder ----------

    fun hasStoragePermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    private fun publicDir(): File = File(Environment.getExternalStorageDirectory(), "PocketCrew")
    /**
     * When external storage is unavailable the app's internal files folder is used.
     */
    private fun privateDir(): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "Shared")

    fun folder(): File? = prefs.getString("folder", null)?.let { File(it) }
    fun isPublic(): Boolean = folder()?.absolutePath == publicDir().absolutePath

    /**
     * Set up the folder: the public one (visible in the file manager) when asked for and
     * writable, otherwise the app's own folder.
     */
    fun setUp(preferPublic: Boolean): File {
        var dir = if (preferPublic) publicDir() else privateDir()
        // Asking for the public folder falls back to the private one when it cannot be written.
        if (preferPublic && !writable(dir)) dir = privateDir()
        dir.mkdirs()
        prefs.edit().putString("folder", dir.absolutePath).apply()
        refresh()
        return dir
    }

    private fun writable(dir: File): Boolean = try {
        // Any failure, including an exception while writing the probe, counts as not writable.
        if (!dir.isDirectory && !dir.mkdirs()) false
        else {
            val probe = File(dir, ".probe-${System.nanoTime()}")
            probe.writeText("ok"); probe.delete(); true
        }
    } catch (_: Throwable) { false }

    // ---------- names and the local tree ----------

    /** A name the phone will accept. */
    internal fun nameOk(n: String): Boolean {
        if (n.isEmpty() || n.startsWith(".")) return false
        if (BAD.containsMatchIn(n)) return false
        if (n.endsWith(".") || n.endsWith(" ")) return false
        // The ".part" suffix is kept for temporaries, so a real file cannot take that name.
        if (n.endsWith(".part", ignoreCase = true)) return false
        if (RESERVED.matches(n)) return false
        if (n.equals("desktop.ini", true) || n.equals("thumbs.db", true)) return false
        return true
    }

    /**
     * Forbidden: control characters U+0000 to U+001F, both slashes, and < > : " | ? *.
     */
    private val BAD = Regex("[<>:\"|?*\\u0000-\\u001f\\\\/]")

    /** Everything real on disk. Half written files (the `.part`) are left out by the name
     *  rule; files that changed in the last couple of seconds are reported as `busy`. */
    internal fun list(root: File): Listing {
        val files = LinkedHashMap<String, Pair<Long, Long>>()
        val busy = mutableListOf<String>()
        var odd = 0
        val now = System.currentTimeMillis()
        fun walk(dir: File, rel: String) {
            for (f in dir.listFiles() ?: return) {
                // Hidden entries, such as `.trash` and the `.part` temporaries, are skipped before
                // the name check so that they do not count as odd.
                if (f.name.startsWith(".")) continue
                if (!nameOk(f.name)) { odd++; continue }
                val r = if (rel.isEmpty()) f.name else "$rel/${f.name}"
                if (f.isDirectory) walk(f, r)
                else if (f.isFile && files.size < MAX_FILES && r.length <= 600)
                    // A file changed less than 2.5 s ago is reported as busy. Example: a file
                    // modified 1_000 ms ago lands in `busy`. Files beyond the first 5000, or with
                    // a path longer than 600 characters, are skipped without being counted as odd.
                    if (now - f.lastModified() < 2_500) busy += r else files[r] = f.length() to f.lastModified()
            }
        }
        walk(root, "")
        return Listing(files, busy, odd)
    }

    internal class Listing(val files: Map<String, Pair<Long, Long>>, val busy: List<String>, val odd: Int)

    private const val MAX_FILES = 5000

    fun refresh() {
        val dir = folder() ?: run { items.value = emptyList(); return }
        val l = list(dir)
        // Busy files are added back with a fresh size and time, so the list still shows them.
        val all = l.files.map { Item(it.key, it.value.first, it.value.second) } +
            l.busy.mapNotNull { r ->
                val f = File(dir, r); if (f.isFile) Item(r, f.length(), f.lastModified()) else null
            }
        items.value = all.sortedByDescending { it.modified }
    }

    fun file(rel: String): File? = folder()?.let { File(it, rel) }

    // ---------- deleting without losing anything ----------

    private const val TRASH = ".trash"

    /** Move a file into the hidden trash of the shared folder instead of destroying it. */
    internal fun toTrash(dir: File, f: File): Boolean {
        // A file that is already gone counts as removed.
        if (!f.exists()) return true
        val trash = File(dir, TRASH).apply { mkdirs() }
        // The millisecond prefix is what `emptyOldTrash` reads back as the file's age, e.g.
        // "1700000000000-photo.jpg".
        return f.renameTo(File(trash, "${System.currentTimeMillis()}-${f.name}"))
    }

    /** Remove trash older than 30 days. */
    internal fun emptyOldTrash(dir: File) {
        // 30 × 86_400_000 = 2_592_000_000 ms.
        val limit = System.currentTimeMillis() - 30L * 86_400_000L
        File(dir, TRASH).listFiles()?.forEach {
            // Entries without a numeric prefix before the first "-" are never removed.
            val t = it.name.substringBefore('-').toLongOrNull() ?: return@forEach
            if (t < limit) it.delete()
        }
    }

    suspend fun delete(rel: String): Unit = withContext(Dispatchers.IO) {
        val dir = folder() ?: return@withContext
        val f = File(dir, rel)
        if (!toTrash(dir, f)) progress.value = "Could not remove ${rel.substringAfterLast('/')}"
        else refresh()
    }

    /** A free name in `dir`, never overwriting: "photo.jpg", "photo (2).jpg", and so on. */
    internal fun freeFile(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 2
        // Example: "photo.jpg" becomes "photo (2).jpg" and "a.tar.gz" becomes "a.tar (2).gz". A
        // leading-dot name has no extension split.
        while (f.exists() && i < 1000) { f = File(dir, "$stem ($i)$ext"); i++ }
        return f
    }

    /**
     * Land files chosen on the phone straight in the shared folder, each one published
     * atomically under a free name. Returns how many arrived.
     */
    suspend fun `import`(uris: List<Uri>): Int = withContext(Dispatchers.IO) {
        val dir = folder() ?: return@withContext 0
        val resolver = ctx.contentResolver
        var landed = 0
        for (uri in uris) {
            // The last path segment is used as the name, with forbidden characters replaced by
            // "_". With no usable segment, or a name still refused, it becomes "file-<nanoTime>".
            val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                ?.let { if (nameOk(it)) it else it.replace(BAD, "_") }?.takeIf { nameOk(it) } ?: "file-${System.nanoTime()}"
            val target = freeFile(dir, name)
            // .part while it is written, so a half-copied file is never listed.
            val tmp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.part")
            try {
                // An unreadable uri is skipped. The `finally` below still runs after `continue`.
                val input = runCatching { resolver.openInputStream(uri) }.getOrNull() ?: continue
                input.use { src -> FileOutputStream(tmp).use { out -> src.copyTo(out, 1 shl 18) } }
                target.parentFile?.mkdirs()
                if (!tmp.renameTo(target)) continue
                landed++
            } finally {
                // After a successful rename the temporary is gone, so this only removes leftovers
                // from a failed copy.
                if (tmp.exists()) tmp.delete()
            }
        }
        refresh()
        progress.value = if (landed == 0) ""
            else "$landed stored in ${if (isPublic()) "PocketCrew" else "the shared folder"}"
        landed
    }

    // ---------- syncing ----------

    private var job: Job? = null

    private fun onWifi(): Boolean {
        return try {
            val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network or no capabilities, the phone counts as not on Wi-Fi, so
            // automatic syncs are skipped.
            val c = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } catch (_: Throwable) { false }
    }

    /** Our own stable identifier, made once and kept in the preferences. */
    internal fun peerId(): String {
        prefs.getString("peer", null)?.let { return it }
        // 8 random bytes give 16 hex characters. The stored id is "ph" followed by those, 18
        // characters in all.
        val b = ByteArray(8).also { java.security.SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        prefs.edit().putString("peer", "ph$b").apply()
        return "ph$b"
    }

    /** Id of the computer we talk to. */
    var computerId: String?
        get() = prefs.getString("computer", null)
        set(v) { prefs.edit().putString("computer", v).apply() }

    /** Start a sync after `delayMs` unless one is running; automatic ones only on Wi-Fi or Ethernet. */
    fun request(delayMs: Long = 0, auto: Boolean = false) {
        if (folder() == null) return
        // While a sync is queued or running, further requests are dropped, not queued.
        if (job?.isActive == true) return
        if (auto && !onWifi()) return
        job = App.instance.scope.launch {
            requestAfter(delayMs)
        }
    }

    // Runs a sync after an optional delay; a failed sync is ignored.
    private suspend fun requestAfter(delayMs: Long) {
        // A zero or negative delay runs the sync at once.
        if (delayMs > 0) delay(delayMs)
        runCatching { FileShare.sync() }
    }

    /** An automatic sync when the last update is more than 90 seconds old. */
    fun autoSync() {
        if (folder() == null) return
        // `at` starts at 0, so the first call always requests a sync.
        if (System.currentTimeMillis() - status.value.at > 90_000) request(1_500, true)
    }

    // ---------- the engine ----------

    /** Report a problem in the status and clear the progress line. */
    internal fun problem(text: String, computer: String = status.value.computer) {
        // The previous `direct` and `notes` are carried over. Only phase, text, computer and time
        // change.
        status.value = Status(Phase.Problem, text, computer, status.value.direct,
            System.currentTimeMillis(), status.value.notes)
        progress.value = ""
    }

    // Sequential: one sync walks the folder at a time.
    private val mutex = kotlinx.coroutines.sync.Mutex()

    /** A `results` object with a single entry. */
    internal fun result(p: String, op: String, ok: Boolean): kotlinx.serialization.json.JsonObject =
        buildJsonObject { putJsonArray("results") { addJsonObject {
            put("p", p); put("op", op); put("ok", ok) } } }

    suspend fun sync() {
        // The lock is taken before switching threads, so a second sync waits instead of running
        // alongside.
        mutex.withLock { withContext(Dispatchers.IO) {
            val dir = folder() ?: return@withContext
            emptyOldTrash(dir)
            refresh()
            syncFileShare()
        } }
    }

    /** Talk to the computer on its own LAN address, if one of the announced addresses
     *  answers a ping. */
    internal fun directRemote(lan: kotlinx.serialization.json.JsonObject): Remote? {
        val key = lan.s("key") ?: return null
        // A missing or non-positive port means there is no direct route.
        val port = (lan.l("port") ?: 0L).toInt()
        if (port <= 0) return null
        // The offset is the computer's announced time minus the phone's. Example: computer
        // 1_000_500, phone 1_000_000 gives +500 ms. Without an announced time it comes out close
        // to 0.
        val offset = (lan.l("now") ?: System.currentTimeMillis()) - System.currentTimeMillis()
        // The probe client bypasses any proxy and uses short timeouts so that unreachable LAN
        // addresses fail fast.
        val quick = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
            .connectTimeout(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
            .readTimeout(2500, java.util.concurrent.TimeUnit.MILLISECONDS).build()
        val addrs = lan.a("addrs")?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }
            ?: return null
        // At most six addresses are tried. Each dead one costs up to about 1.5 s to connect plus
        // 2.5 s to read.
        for (a in addrs.take(6)) {
            val base = runCatching { ("http://$a:$port").toHttpUrl() }.getOrNull() ?: continue
            val probe = Remote(quick, base, null, key, offset)
            // Any exception from the ping counts as no answer.
            if (runCatching { probe.json("GET", "ping"); true }.getOrDefault(false)) {
                // Once an address answers, transfers use a separate client with longer timeouts
                // for large files.
                val http = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
                    .connectTimeout(4, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build()
                return Remote(http, base, null, key, offset)
            }
        }
        return null
    }

    /** Upload one file, streaming from disk; the query carries the peer, the path and
     *  the file's size and time. */
    internal fun upload(remote: Remote, p: String, f: File, label: String) {
        val size = f.length(); val modified = f.lastModified()
        // The file's modification time is sent twice, under "m" and under "lm".
        val q = mapOf("peer" to peerId(), "p" to p, "m" to modified.toString(),
            "ls" to size.toString(), "lm" to modified.toString())
        // 4_194_304 bytes is 4 MiB. The MB figure uses whole-number division, e.g. 10_500_000
        // bytes shows "10 MB".
        progress.value = if (size > 4_194_304) "Sending $label · ${size / 1_048_576} MB" else "Sending $label"
        remote.http.newCall(remote.request("POST", remote.url("put", q), f.asRequestBody(BYTES)))
            .execute().use { resp ->
                if (!resp.isSuccessful)
                    throw ApiException(resp.code, Remote.message(resp, resp.body?.string().orEmpty()))
            }
    }

    /** Download one file: streamed to a hidden `.part`, size checked, then
     *  published in place of any previous version. */
    internal fun download(remote: Remote, p: String, to: File, modified: Long, size: Long, label: String) {
        to.parentFile?.mkdirs()
        val tmp = File(to.parentFile, ".${to.name}.${System.nanoTime()}.part")
        try {
            remote.request("GET", remote.url("get", mapOf("p" to p))).let { req ->
                remote.http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful)
                        throw ApiException(resp.code, Remote.message(resp, resp.body?.string().orEmpty()))
                    (resp.body ?: throw IOException("empty")).byteStream().use { input ->
                        FileOutputStream(tmp).use { out ->
                            val buf = ByteArray(1 shl 18)
                            var done = 0L; var shown = 0L
                            while (true) {
                                val n = input.read(buf); if (n < 0) break
                                out.write(buf, 0, n); done += n
                                // A few updates per large transfer, not one per buffer.
                                if (size > 4_194_304 && done - shown > size / 50) {
                                    shown = done
                                    progress.value = "Receiving $label · ${100 * done / size}%"
                                }
                            }
                        }
                    }
                }
            }
            // A size of 0 skips the length check.
            if (size > 0 && tmp.length() != size) throw java.io.IOException("The file did not arrive whole")
            // The time is set on the temporary before publishing, so the final file never shows
            // the local write time.
            tmp.setLastModified(modified)
            // The old version is removed first because File.renameTo onto an existing file does
            // not replace it on every platform.
            if (to.exists()) to.delete()
            if (!tmp.renameTo(to)) throw java.io.IOException("Could not save ${to.name}")
        } finally { if (tmp.exists()) tmp.delete() }
    }

    // ---------- HTTP to the computer ----------

    internal class Remote(val http: OkHttpClient, val base: HttpUrl, val basic: String?,
                          val key: String?, val offset: Long) {
        /** True when the requests are signed with a key. */
        val direct: Boolean get() = key != null

        fun url(op: String, q: Map<String, String> = emptyMap()): HttpUrl {
            val b = base.newBuilder()
                .addPathSegment("files").addPathSegment(op)
            for ((k, v) in q) b.addQueryParameter(k, v)
            return b.build()
        }

        fun request(method: String, url: HttpUrl, body: RequestBody? = null): Request {
            val r = Request.Builder().url(url).method(method, body)
            // `basic` is sent as the whole Authorization header value.
            basic?.let { r.header("Authorization", it) }
            // A direct call is signed with the key over time, nonce, method and path.
            key?.let { k ->
                val ts = System.currentTimeMillis() + offset
                val nonce = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it) }
                // The query is part of the signed path, so every parameter is covered by the
                // signature. Example: "/files/get?p=a%2Fb.txt".
                val path = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
                val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply {
                    init(javax.crypto.spec.SecretKeySpec(k.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                }
                // The signed text is the time, nonce, method and path with query, joined by
                // newlines in this order. The computer has to rebuild exactly the same text to
                // check the HMAC, so the order, the separator and the hex form cannot change on
                // one side only.
                val sig = mac.doFinal("$ts\n$nonce\n$method\n$path".toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                r.header("x-pc-auth", "$ts.$nonce.$sig")
            }
            return r.build()
        }

        fun json(method: String, op: String, q: Map<String, String> = emptyMap(),
                 body: JsonObject? = null): JsonObject {
            val rb = when {
                body != null -> body.toString().toRequestBody(JSON)
                // OkHttp rejects a POST without a body, so an empty JSON object is sent instead.
                method == "POST" -> "{}".toRequestBody(JSON)
                else -> null
            }
            http.newCall(request(method, url(op, q), rb)).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw ApiException(resp.code, message(resp, text))
                // A reply that does not parse as a JSON object is reported with the response's own
                // status code.
                return runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse {
                    throw ApiException(resp.code, "The computer sent an answer that could not be read")
                }
            }
        }

        companion object {
            fun message(resp: Response, text: String) =
                runCatching { Json.parseToJsonElement(text).let { it as JsonObject }.s("message") }
                    .getOrNull() ?: "The computer answered ${resp.code}"
        }
    }
}
