/*
 * Keeps several API keys per provider for the agent running on this phone, stores them in
 * keyring.json, and moves to another key when the agent reports a limit or a refusal. The whole
 * ring lives in one state flow. op changes it from the UI and event changes it from the agent's
 * event stream; both save it, then push each provider's chosen key into auth.json through apply
 * and fold in the cloud copy through sync. apply hands over a key only when auth.json holds a
 * different one, and flags a reload that runs once no session is busy. start must run first: it
 * loads the file, schedules a first sync and ties the event watcher to the local server's state.
 */
package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App
import com.lormedor.ocremote.runKeySyncAndConnectorSync
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalServerService
import java.io.File
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Several API keys per provider, and switching between them.
 *
 * A key that hits a limit is rested for a while, not retired: sixty minutes for a rate limit,
 * a day for a quota, thirty days for a refusal. Rotation moves on to the next usable key.
 */
object KeyRing {
    /**
     * One stored key. id comes from newId and is what selection, rotation and op match on. key is
     * the secret itself; it is compared to spot duplicates and to tell whether auth.json already
     * holds it.
     */
    data class Key(
        val id: String,
        val label: String,
        val key: String,
        /** Off, the key is kept and rotation ignores it. */
        val active: Boolean = true,
        val added: Long = 0L,
        /** Unix millis until which rotation ignores the key. 0 keeps it available. */
        val limitedUntil: Long = 0L,
        /** Last reason the key was rested. */
        val note: String = "",
    )

    /**
     * One provider's settings. at is stamped by keep on every change and decides which copy wins
     * when sync merges with the cloud. selected is a key id and may name a key that has since been
     * removed; current then falls back to a usable key.
     */
    data class Provider(
        val mode: String = "manual", // "manual": the enabled key you picked leads and the rest pitch in.
        // "rotate": walk every enabled key in turn.
        val auto: Boolean = true,     // Move to the next key all by itself.
        val selected: String? = null,
        val at: Long = 0L,
        /** The key already saved in auth.json has not been brought into the ring yet. */
        val importExisting: Boolean = false,
        val keys: List<Key> = emptyList(),
    )

    /** Everything the ring records, keyed by provider ID. */
    val ring = MutableStateFlow<Map<String, Provider>>(emptyMap())

    /** How long a key is rested after a rate limit, a quota and a refusal. */
    private val SIXTY_MIN = 3_600_000L
    /**
     * All rest lengths are in milliseconds: 3 600 000 is one hour, 86 400 000 is 24 hours and 2
     * 592 000 000 is 30 days.
     */
    private val ONE_DAY = 86_400_000L
    private val THIRTY_DAY = 2_592_000_000L

    /** What the agent prints when a provider has rate limited it, or run out of credit. A context
     *  length exceeded is no limit of the key. */
    private val LIMIT = Regex(
        "rate.?limit|too many requests|quota|insufficient|(?<!context.{0,20})exceeded|credit|billing|payment required|usage limit|limit reached|out of tokens|resource.?exhausted|\\b429\\b|\\b402\\b",
        RegexOption.IGNORE_CASE,
    )

    /** What the agent prints when a provider refuses the key. */
    private val REFUSED = Regex(
        "invalid.{0,20}(api.?key|token)|incorrect api key|unauthori[sz]ed|authentication|forbidden|\\b401\\b|\\b403\\b|api key not valid|no auth credentials",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Content type for every JSON body that call sends to the agent.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Serialises sync, so two merges cannot interleave their reads of the ring and their
     * write-backs.
     */
    private val lock = Mutex()

    private val rnd = SecureRandom()
    /**
     * "k_" followed by ten random hex digits drawn from SecureRandom, such as k_3f09a1c7be.
     * Nothing checks the result against ids already in use.
     */
    fun newId(): String = "k_" + (1..10).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")

    /** The keys a provider is allowed to pick from. A key rested for a limit is left out until its
     *  time has passed. */
    fun usable(p: Provider, now: Long = System.currentTimeMillis()) =
        p.keys.filter { it.active && it.limitedUntil <= now }

    /** The key in use: the selected one if it is usable or auto is off, else the first usable key. */
    fun current(p: Provider?, now: Long = System.currentTimeMillis()): Key? {
        // With no provider or no keys there is nothing to hand over, and apply skips the provider.
        if (p == null || p.keys.isEmpty()) return null
        val ok = usable(p, now)
        val pick = p.keys.firstOrNull { it.id == p.selected }
        // Example: keys A, B, C with B selected but rested. With auto on, A is returned as the
        // first usable key; with auto off, B is still returned.
        if (pick != null && pick in ok) return pick
        if (!p.auto && pick != null) return pick
        // If no key is usable, the selected key is returned anyway, or null when selected names no
        // stored key.
        return ok.firstOrNull() ?: pick
    }

    /** The key to fall back to: anything usable but the one that just hit the wall. */
    fun next(p: Provider, fromId: String, now: Long = System.currentTimeMillis()): Key? {
        // The key that just failed is never offered again. With nothing else usable, the result is
        // null and the caller keeps the rested key.
        val ok = usable(p, now).filter { it.id != fromId }
        if (ok.isEmpty()) return null
        val order = p.keys.map { it.id }
        val from = order.indexOf(fromId)
        for (step in 1..order.size) {
            // Walks the stored order starting just after fromId and wrapping around. Example:
            // order A, B, C, D from B checks C, D, A, then B. When fromId is not stored, indexOf
            // gives -1, so the walk starts at index 0; the double modulo keeps every index
            // non-negative.
            val id = order[((from + step) % order.size + order.size) % order.size]
            ok.firstOrNull { it.id == id }?.let { return it }
        }
        return ok.first()
    }

    /**
     * Providers that have at least one key in the ring.
     */
    fun owned(): Set<String> = ring.value.filterValues { it.keys.isNotEmpty() }.keys

    /**
     * The ring is kept in the app's private files directory.
     */
    private fun file(app: App) = File(app.filesDir, "keyring.json")

    /**
     * auth.json inside the local root filesystem, at the path under root's home that the agent
     * reads its credentials from.
     */
    private fun authFile(app: App) = File(app.local.rootfs, "root/.local/share/opencode/auth.json")

    /**
     * Fields at their defaults are left out: a null selected, a false importExisting, a
     * limitedUntil of 0 and an empty note. dec restores exactly these defaults, so a ring survives
     * a round trip unchanged.
     */
    private fun enc(m: Map<String, Provider>): JsonObject = buildJsonObject {
        for ((id, p) in m) putJsonObject(id) {
            put("mode", p.mode)
            put("auto", p.auto)
            p.selected?.let { put("selected", it) }
            put("at", p.at)
            if (p.importExisting) put("importExisting", true)
            putJsonArray("keys") {
                for (k in p.keys) add(buildJsonObject {
                    put("id", k.id)
                    put("label", k.label)
                    put("key", k.key)
                    put("active", k.active)
                    put("added", k.added)
                    if (k.limitedUntil > 0) put("limitedUntil", k.limitedUntil)
                    if (k.note.isNotEmpty()) put("note", k.note)
                })
            }
        }
    }

    /**
     * Tolerant decoding. A provider that is not an object is dropped, and so is any key lacking an
     * id or key. A mode other than "rotate" becomes "manual". auto and active stay on unless the
     * lookup yields false, and importExisting is set only when it yields true.
     */
    private fun dec(o: JsonObject): Map<String, Provider> = o.mapNotNull { (id, v) ->
        val p = v as? JsonObject ?: return@mapNotNull null
        id to Provider(
            mode = if (p.s("mode") == "rotate") "rotate" else "manual",
            auto = p.b("auto") != false,
            selected = p.s("selected"),
            at = p.l("at") ?: 0L,
            importExisting = p.b("importExisting") == true,
            keys = p.a("keys").orEmpty()
                .mapNotNull { e ->
                    val k = e as? JsonObject ?: return@mapNotNull null
                    Key(
                        id = k.s("id") ?: return@mapNotNull null,
                        label = k.s("label") ?: "",
                        key = k.s("key") ?: return@mapNotNull null,
                        active = k.b("active") != false,
                        added = k.l("added") ?: 0L,
                        limitedUntil = k.l("limitedUntil") ?: 0L,
                        note = k.s("note") ?: "",
                    )
                },
        )
    }.toMap()

    /**
     * A missing file, bad JSON or a root that is not an object all leave the ring empty.
     */
    private fun load(app: App) {
        ring.value = runCatching {
            dec(
                Json.parseToJsonElement(file(app).readText()) as JsonObject
            )
        }.getOrDefault(emptyMap())
    }

    /**
     * Any failure is ignored, and the ring in memory stays as it is.
     */
    private fun save(app: App) {
        runCatching {
            val f = file(app)
            val tmp = File(f.path + ".tmp")
            // The whole text goes to a side file first, which is then renamed over keyring.json,
            // so the real file is replaced in one step rather than rewritten in place.
            tmp.writeText(enc(ring.value).toString())
            tmp.renameTo(f)
        }
    }

    /**
     * An unreadable or malformed auth.json reads as an empty object.
     */
    private fun readAuth(app: App): JsonObject = runCatching {
        Json.parseToJsonElement(authFile(app).readText()) as JsonObject
    }.getOrDefault(JsonObject(emptyMap()))

    private fun savedKey(app: App, id: String): String? {
        val e = readAuth(app)[id] as? JsonObject ?: return null
        // Only entries of type "api" are taken; entries of any other type are never adopted into
        // the ring.
        if (e.s("type") != "api") return null
        return e.s("key")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Adopt the key already stored in auth.json as one of the ring's keys, selected when nothing
     * else is.
     */
    private fun importSaved(app: App, id: String, p: Provider): Provider {
        // Example: the ring holds B and C with nothing selected, and auth.json holds X, which is
        // not among them. The result is X, B, C with X selected and labelled "Saved key". If X is
        // already stored, no key is added, and selected falls back to the first key.
        var keys = p.keys
        var selected = p.selected
        val saved = savedKey(app, id)
        if (saved != null && keys.none { it.key == saved }) {
            val e = Key(newId(), "Saved key", saved, added = System.currentTimeMillis())
            keys = listOf(e) + keys
            if (selected == null) selected = e.id
        }
        if (selected == null) selected = keys.firstOrNull()?.id
        // importExisting is always cleared here, so the import runs at most once per provider.
        return p.copy(selected = selected, importExisting = false, keys = keys)
    }

    private fun keep(id: String, p: Provider) {
        // Every change goes through here, and the at stamp makes the change count as newer than
        // the cloud copy during sync.
        ring.value = ring.value + (id to p.copy(at = System.currentTimeMillis()))
    }

    /**
     * The agent's address comes from a system property, defaulting to loopback port 4096, with the
     * stored local password.
     */
    private fun localCfg(app: App) = ServerConfig(System.getProperty("ocremote.local.url") ?: "http://127.0.0.1:4096", "opencode", app.store.localPassword())

    private fun running() = LocalServerService.state.value == LocalServerService.State.Running

    private fun call(
        app: App,
        method: String,
        path: String,
        dir: String? = null,
        body: JsonElement? = null,
    ): String {
        // GET and DELETE without a body send none; other methods without a body send "{}", because
        // OkHttp refuses POST and PUT without a request body.
        val req = app.api.buildRequest(path, dir, null, localCfg(app))
            .method(method, body?.toString()?.toRequestBody(json) ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(json))
            .build()
        app.api.http.newCall(req).execute().use { r ->
            val t = r.body?.string().orEmpty()
            // A non-2xx answer throws, carrying the status and the first 160 characters of the
            // reply. Each caller decides whether to swallow it.
            if (!r.isSuccessful) throw IllegalStateException("The agent on this phone said ${r.code}: ${t.take(160)}")
            return t
        }
    }

    /**
     * Sets the provider's API key in the agent's auth store, or removes the entry when key is
     * null.
     */
    private fun tell(app: App, id: String, key: String?) {
        val p = "/auth/" + URLEncoder.encode(id, "UTF-8")
        // The running agent is asked first, through its /auth endpoint, with the provider id
        // URL-encoded.
        val done = running() && runCatching {
            if (key == null) call(app, "DELETE", p) else call(app, "PUT", p, body = buildJsonObject {
                put("type", "api"); put("key", key)
            })
        }.isSuccess
        if (done) return
        // The agent is down or refused the change: write auth.json itself.
        val f = authFile(app)
        // Rewrites the whole of auth.json, keeping the other providers' entries as read. A write
        // failure is ignored.
        val all = readAuth(app).toMutableMap()
        if (key == null) all.remove(id) else all[id] = buildJsonObject { put("type", "api"); put("key", key) }
        runCatching { f.parentFile?.mkdirs(); f.writeText(JsonObject(all).toString()) }
    }

    /**
     * Hands each provider's current key to opencode where auth.json holds another one, and marks
     * a reload as due.
     */
    @Synchronized
    fun apply(app: App) {
        // Without the local agent installed there is no auth.json to update.
        if (!app.local.installed) return
        // auth.json is read once, before the loop, and every comparison uses that snapshot.
        val a = readAuth(app)
        var metadataChanged = false
        for ((id, stored) in ring.value) {
            var p = stored
            // A provider flagged for import adopts its saved key here, and the changed ring is
            // recorded before its key is chosen.
            if (p.importExisting) {
                p = importSaved(app, id, p)
                keep(id, p)
                metadataChanged = true
            }
            val want = current(p) ?: continue
            val have = (a[id] as? JsonObject)?.s("key")
            // A key is handed over only when it differs from the one stored, so calling apply
            // repeatedly is cheap and does not flag a reload.
            if (have == want.key) continue
            tell(app, id, want.key)
            reloadDue = true
        }
        // The import changed the ring, so it is saved and pushed to the cloud. sync calls apply
        // again, but the import flag is already cleared by then.
        if (metadataChanged) {
            save(app)
            app.scope.launch { applySync() }
        }
        reloadIfIdle(app)
    }

    // Set when auth changed under the running agent; it is reloaded once no session is busy.
    @Volatile private var reloadDue = false

    // Sessions the agent is busy with.
    private val busy = LinkedHashSet<String>()
    /**
     * Maps a session to the provider of its latest assistant message; outOfKey uses it to find
     * which provider's key to rest.
     */
    private val providerOf = LinkedHashMap<String, String>()

    /**
     * Maps a session to its provider and model, which are reused when the last prompt is sent
     * again.
     */
    private val modelOf = LinkedHashMap<String, Pair<String, String>>()

    // Providers that answered since the agent was last idle.
    private val usedSinceIdle = LinkedHashSet<String>()

    /**
     * Maps a session to the time its key was last switched; outOfKey uses it to block a second
     * switch within 30 seconds.
     */
    private val switchedAt = LinkedHashMap<String, Long>()

    /**
     * The reload runs only when flagged, with no session busy and the server up. The flag is
     * cleared before the call, so a failed call is not retried until another change sets it again.
     */
    private fun reloadIfIdle(app: App) {
        if (reloadDue && busy.isEmpty() && running()) {
            reloadDue = false
            runCatching { call(app, "POST", "/global/dispose") }
        }
    }

    fun start(app: App) {
        // Only the first call does anything; the flag is set before any work is launched.
        if (started) return

        started = true
        // The file is loaded synchronously, so the delayed first sync merges the stored ring
        // rather than an empty one.
        load(app); app.scope.launch { syncAfterDelay() }
        app.scope.launch { collectServerState(app, this) }
    }

    private var started = false

    /**
     * The job running the current watch loop; collectServerState starts and cancels it.
     */
    private var watcher: Job? = null

    /**
     * Reads the agent's server-sent event stream and reconnects three seconds after any error or
     * end of stream.
     */
    private suspend fun watch(app: App) {
        while (currentCoroutineContext().isActive) {
            try {
                val req = app.api.buildRequest("/global/event", null, null, localCfg(app))
                    .header("Accept", "text/event-stream").get().build()
                app.api.streamHttp.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw IllegalStateException("events ${r.code}")
                    val s = r.body?.source() ?: return@use
                    val data = StringBuilder()
                    while (currentCoroutineContext().isActive) {
                        // Server-sent events: each "data:" line is appended, joined by newlines,
                        // and a blank line ends the event.
                        val line = s.readUtf8Line() ?: break
                        if (line.isEmpty()) {
                            // Events of two million characters or more are dropped. An error while
                            // handling one event is swallowed, so it does not end the connection.
                            if (data.isNotEmpty() && data.length < 2_000_000) runCatching { event(app, data.toString()) }
                            data.setLength(0)
                        } else if (line.startsWith("data:") && data.length < 2_000_000) {
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(line.substring(5).removePrefix(" "))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the watcher ends the loop instead of
                // reconnecting.
                throw e
            } catch (e: Exception) {
                // Reconnect after the pause below.
            }
            delay(3000)
        }
    }

    /**
     * A cheap substring test skips parsing every event except the three types handled below.
     */
    private fun event(app: App, raw: String) {
        if (!(
                raw.contains("\"message.updated\"") || raw.contains("\"session.status\"") ||
                    raw.contains("\"session.idle\"")
                )
        ) return
        val o = Json.parseToJsonElement(raw) as? JsonObject ?: return
        // Events may come wrapped in a payload object or not, and both shapes are read.
        val e = o.o("payload") ?: o
        val dir = o.s("directory")
        val type = e.s("type") ?: return
        val q = e.o("properties") ?: return
        when (type) {
            "message.updated" -> {
                val m = q.o("info") ?: return
                val provider = m.s("providerID") ?: return
                // Only assistant messages record the provider and model in use.
                if (m.s("role") != "assistant") return
                val session = m.s("sessionID") ?: return
                providerOf[session] = provider
                modelOf[session] = provider to (m.s("modelID").orEmpty())
                synchronized(usedSinceIdle) { usedSinceIdle.add(provider) }
                val err = m.o("error") ?: return
                // An aborted message is not a key failure; this includes the abort that outOfKey
                // itself sends.
                if (err.s("name") == "MessageAbortedError") return
                val data = err.o("data")
                val why = data?.s("message") ?: err.s("message").orEmpty()
                val code = data?.l("statusCode")?.toInt() ?: 0
                // Example: the text "Rate limit reached" or a status code of 429 triggers a key
                // switch.
                if (LIMIT.containsMatchIn(why) ||
                    REFUSED.containsMatchIn(why) ||
                    code in listOf(401, 402, 403, 429)
                ) {
                    // The provider's response body is appended, so outOfKey can classify the
                    // failure from the provider's own wording too.
                    outOfKey(app, session, dir, why + " " + (data?.s("responseBody").orEmpty()), code)
                }
                return
            }
            "session.idle", "session.status" -> Unit
            else -> return
        }
        val session = q.s("sessionID") ?: return
        // session.idle has no status object and is treated as the state "idle".
        val state = if (type == "session.idle") "idle" else q.o("status")?.s("type")
        when (state) {
            "busy" -> synchronized(busy) { busy.add(session) }
            "retry" -> {
                synchronized(busy) { busy.add(session) }
                val s = q.o("status")!!
                val why = s.s("message").orEmpty()
                val attempt = s.l("attempt") ?: 0L
                // The first retry is let through; from attempt 2 on, limit or refusal text moves
                // to another key. The status passed is 0, so outOfKey classifies from the text
                // alone.
                if (attempt >= 2 && (LIMIT.containsMatchIn(why) || REFUSED.containsMatchIn(why))) {
                    outOfKey(app, session, dir, why, 0)
                }
            }
            else -> {
                // The session is no longer busy. If other sessions still are, rotation and reload
                // wait until the last one finishes.
                if (synchronized(busy) {
                        busy.remove(session)
                        busy.isNotEmpty()
                    }
                ) return
                // Takes the providers used since the last idle and clears the set in one step.
                val used = synchronized(usedSinceIdle) {
                    usedSinceIdle.toList().also { usedSinceIdle.clear() }
                }
                var rotated = false
                for (pid in used) {
                    val p = ring.value[pid] ?: continue
                    // Only rotate mode with at least two usable keys moves on. Example: usable A,
                    // B, C with A current selects B for the next turn.
                    if (p.mode != "rotate" || usable(p).size < 2) continue
                    val there = current(p) ?: continue
                    val next = next(p, there.id) ?: continue
                    keep(pid, p.copy(selected = next.id))
                    rotated = true
                }
                if (rotated) {
                    save(app)
                    app.scope.launch { applySync() }
                }
                // Hands over any new key; with no session busy, this also runs the pending reload.
                apply(app)
            }
        }
    }

    /**
     * Rests the key that failed, selects another, aborts the session's turn and sends its last
     * user message again on the new key.
     */
    private fun outOfKey(app: App, sid: String, dir: String?, text: String, status: Int) {
        val pid = providerOf[sid] ?: return
        val p = ring.value[pid] ?: return
        // With auto off, or only one key, nothing is rested or switched.
        if (!p.auto || p.keys.size < 2) return
        val now = System.currentTimeMillis()
        // At most one switch per session every 30 seconds, since both a failed message and a retry
        // may report the same failure.
        if (now - (switchedAt[sid] ?: 0L) < 30_000) return
        val was = current(p) ?: return
        // A refusal means the key never worked for this provider. A rate limit means it worked and
        // there is too much of it.
        val (rest, note) = when {
            // A refusal is checked first, so text that mentions both an invalid key and a quota
            // rests the key for 30 days. Example: "insufficient credit" with status 0 rests it for
            // one day.
            REFUSED.containsMatchIn(text) || status == 401 || status == 403 -> THIRTY_DAY to "refused by the provider"
            Regex(
                "quota|insufficient|credit|billing|payment|402|out of tokens|usage limit",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(text) || status == 402 -> ONE_DAY to "out of credit or quota"
            else -> SIXTY_MIN to "rate limited"
        }
        val rested = p.copy(
            keys = p.keys.map {
                // Only the key in use is rested, until now plus the chosen length.
                if (it.id == was.id) it.copy(limitedUntil = now + rest, note = note) else it
            },
        )
        val then = next(rested, was.id)
        // With no other usable key, the rested key is saved but stays selected, and current keeps
        // returning it.
        if (then == null) {
            keep(pid, rested)
            save(app)
            app.scope.launch { applySync() }
            return
        }
        keep(pid, rested.copy(selected = then.id))
        save(app)
        switchedAt[sid] = now
        // The failing turn is aborted before the resend; an abort failure is ignored.
        runCatching { call(app, "POST", "/session/$sid/abort", dir) }
        // Dropping the session from busy lets apply reload the agent if no other session is busy.
        synchronized(busy) { busy.remove(sid) }
        apply(app)
        // If apply could not reload because other sessions were busy, only this directory's
        // instance is disposed. The flag then stays set only while sessions remain busy.
        if (reloadDue) runCatching {
            call(app, "POST", "/instance/dispose", dir)
            reloadDue = synchronized(busy) { busy.isNotEmpty() }
        }
        // Send the last user message again, now on the next key.
        runCatching {
            // The session's history is fetched, and the newest message with the user role is
            // taken.
            val h = Json.parseToJsonElement(call(app, "GET", "/session/$sid/message", dir)) as? JsonArray
            val last =
                h?.asReversed()?.firstOrNull { (it as? JsonObject)?.o("info")?.s("role") == "user" } as? JsonObject
                    ?: return@runCatching
            val parts = buildJsonArray {
                for (e in last.a("parts").orEmpty()) {
                    val part = e as? JsonObject ?: continue
                    if (part.s("type") == "text") {
                        val text = part.s("text")
                        // Non-empty text parts not marked synthetic are resent as plain text.
                        if (!text.isNullOrEmpty() && part.b("synthetic") != true) add(
                            buildJsonObject {
                                put("type", "text")
                                put("text", part.s("text"))
                            },
                        )
                    } else if (part.s("type") == "file" && part.s("url") != null) {
                        // File parts that have a url are resent with their mime type and filename.
                        add(
                            buildJsonObject {
                                put("type", "file")
                                put("mime", part.s("mime"))
                                put("filename", part.s("filename"))
                                put("url", part.s("url"))
                            },
                        )
                    }
                }
            }
            // With nothing to resend, the turn is left aborted.
            if (parts.isEmpty()) return@runCatching
            val model = modelOf[sid]
            call(
                app,
                "POST",
                "/session/$sid/prompt_async",
                dir,
                buildJsonObject {
                    put("parts", parts)
                    // The prompt reuses the failed message's provider and model when a model was
                    // recorded.
                    if (model != null && model.second.isNotEmpty()) putJsonObject("model") {
                        put("providerID", model.first); put("modelID", model.second)
                    }
                    last.o("info")?.s("agent")?.let { put("agent", it) }
                },
            )
        }
        app.scope.launch { applySync() }
    }

    /**
     * Applies one change, named by [name], to the keys of [provider].
     */
    fun op(
        name: String,
        provider: String,
        id: String? = null,
        key: String? = null,
        label: String? = null,
        on: Boolean = false,
        mode: String? = null,
        use: Boolean = false,
    ) {
        // Applies one change from the UI, such as add, remove, select, rename or a toggle, then
        // saves the ring and syncs in the background.
        val app = App.instance
        // The provider id becomes part of a URL path, so only 1 to 64 letters, digits, dots,
        // underscores or hyphens are accepted.
        if (!Regex("^[A-Za-z0-9._-]{1,64}$").matches(provider)) throw IllegalArgumentException("Pick a provider.")
        // A provider seen for the first time is created with the import flag, so its saved
        // auth.json key joins the ring before this change applies.
        var p = ring.value[provider] ?: Provider(importExisting = true, at = System.currentTimeMillis())

        if (p.importExisting) p = importSaved(app, provider, p)
        val now = System.currentTimeMillis()
        val newP = when (name) {
            "active" -> p.copy(
                keys = p.keys.map {
                    // Turning a key on also clears its rest; turning it off keeps the rest and the
                    // note.
                    if (it.id == id) {
                        it.copy(
                            active = on,
                            limitedUntil = if (on) 0 else it.limitedUntil,
                            note = if (on) "" else it.note,
                        )
                    } else {
                        it
                    }
                },
            )
            "remove" -> p.copy(keys = p.keys.filterNot { it.id == id })
            "rename" -> p.copy(
                keys = p.keys.map { k ->
                    if (k.id != id) {
                        k
                    } else {
                        // The label is trimmed and cut to 60 characters; a blank label leaves the
                        // key unchanged.
                        val v = (label ?: "").trim().take(60)
                        if (v.isEmpty()) k else k.copy(label = v)
                    }
                },
            )
            "select" -> p.copy(
                selected = id,
                keys = p.keys.map {
                    // Selecting a key also turns it on and clears its rest.
                    if (it.id == id) it.copy(active = true, limitedUntil = 0, note = "") else it
                },
            )
            "add" -> {
                val k = (key ?: "").trim()
                if (k.isEmpty()) throw IllegalArgumentException("Paste the key.")
                // A provider holds at most 25 keys, and a key already stored is refused.
                if (p.keys.size >= 25) throw IllegalArgumentException("25 keys at most per provider.")
                if (p.keys.any { it.key == k }) throw IllegalArgumentException("That key is already there.")
                // A blank label gets "Key n", where n is the current count plus one; the third key
                // is "Key 3".
                val nk = Key(newId(), (label ?: "").trim().take(60).ifEmpty { "Key ${p.keys.size + 1}" }, k, added = now)
                // The new key is selected when nothing is selected yet or when use is set.
                p.copy(selected = if (p.selected != null && !use) p.selected else nk.id, keys = p.keys + nk)
            }
            "auto" -> p.copy(auto = on)
            "mode" -> p.copy(mode = if (mode == "rotate") "rotate" else "manual")
            "wake" -> p.copy(keys = p.keys.map { it.copy(limitedUntil = 0, note = "") })
            else -> error("Unknown change")
        }

        keep(provider, newP)
        save(app)
        // The ring is already saved locally; handing the key to the agent and syncing with the
        // cloud run off the main thread.
        app.scope.launch(Dispatchers.IO) {
            opSync(name, newP, app, provider)
        }
    }

    /** Folds the cloud copy of the ring into this one. */
    suspend fun sync() {
        val app = App.instance
        // Nothing is synced unless the cloud is enabled and the user is signed in.
        if (!(CloudConfig.enabled && app.cloud.signedIn)) return
        lock.withLock {
            // If the push or merge failed, the local ring stays as it is.
            val merged = withContext(Dispatchers.IO) { mergeWithCloud(app) } ?: return
            // A provider changed here while the cloud answered keeps its newer copy.
            val next = dec(merged).let { c -> c + ring.value.filter { (id, p) -> p.at > (c[id]?.at ?: -1L) } }
            // The ring is written only when the merge actually changed it.
            if (next != ring.value) { ring.value = next; save(app) }
        }
        // apply runs outside the lock, on the IO dispatcher.
        withContext(Dispatchers.IO) { applySynced(app) }
    }

    /** Pull key changes and re-push local ones: the vault, the ring and the connectors. */
    suspend fun ensureSynced() = runKeySyncAndConnectorSync(0)

    private suspend fun applySync() = KeyRing.sync()

    /**
     * The first sync waits five seconds after start, and a failure is ignored.
     */
    private suspend fun syncAfterDelay() { delay(5000); runCatching { KeyRing.sync() } }

    // Keeps the key watcher running only while the local server is up.
    private suspend fun collectServerState(app: App, scope: CoroutineScope) {
        // While the server runs, a single watcher is kept alive and the keys are applied three
        // seconds later. When it stops, the watcher is cancelled and busy is cleared, since no
        // session can be running.
        LocalServerService.state.collect { st ->
            if (st == LocalServerService.State.Running) {
                if (KeyRing.watcher?.isActive != true) {
                    KeyRing.watcher = app.scope.launch(Dispatchers.IO) { KeyRing.watch(app) }
                }
                scope.launch(Dispatchers.IO) { delay(3000); runCatching { KeyRing.apply(app) } }
            } else {
                KeyRing.watcher?.cancel(); KeyRing.watcher = null
                synchronized(KeyRing.busy) { KeyRing.busy.clear() }
            }
        }
    }

    private suspend fun opSync(name: String, p: KeyRing.Provider, app: App, provider: String) {
        when {
            // Removing a provider's last key also deletes its auth entry and flags a reload.
            name == "remove" && p.keys.isEmpty() -> {
                KeyRing.tell(app, provider, null)
                KeyRing.reloadDue = true
            }
            else -> Unit
        }
        KeyRing.apply(app)
        KeyRing.sync()
    }

    /** Pushes the local ring to the cloud and returns the merged ring, or null if that failed. */
    private suspend fun mergeWithCloud(app: App): JsonObject? = runCatching {
        // Any failure during the cloud call gives null, which sync treats as nothing to merge.
        app.cloud.keyringSync(KeyRing.enc(KeyRing.ring.value))
    }.getOrNull()

    /** Applies the synced ring to the app. */
    private suspend fun applySynced(app: App) {
        KeyRing.apply(app)
    }
}
