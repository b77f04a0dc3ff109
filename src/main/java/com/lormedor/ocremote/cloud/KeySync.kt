package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalServerService
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sync the local OpenCode credentials (~/.local/share/opencode/auth.json) across devices
 * through the cloud vault slot.
 *
 * Deletions have to be carried too, so this slot uses a "tombstone" design:
 *   - The local / vault slot is `{ authId: { key?, deleted?, at } }`. `at` is the time of the
 *     local change. `deleted: true` is a tombstone - the key was removed.
 *   - A delete cannot just be "the key" disappearing - it has to be "a record saying it
 *     was deleted." That's the tombstone.
 *   - Each entry is compared to the last-synced record in vault-known.json (the known value);
 *     only entries that differ from it are sent as local changes.
 *
 * Applying: a changed key is sent to the local server with PUT /auth/{id}, a tombstone with
 * DELETE /auth/{id}. If the server can't be told (not running or the call fails), auth.json
 * is written directly instead.
 */
object KeySync {

    private val lock = Mutex()

    private val json = "application/json; charset=utf-8".toMediaType()

    /** The full auth.json path on the rootfs. */
    internal fun authFile(app: App): File =
        File(app.local.rootfs, "root/.local/share/opencode/auth.json")

    /** The last-synced vault slot record as a local snapshot. */
    internal fun knownFile(app: App): File =
        File(app.filesDir, "vault-known.json")

    /**
     * A missing file, bad JSON or a non-object top level all read as empty, so with no snapshot
     * every local key counts as new.
     */
    internal fun read(f: File): JsonObject =
        try { Json.parseToJsonElement(f.readText()) as JsonObject } catch (_: Throwable) { JsonObject(emptyMap()) }

    /** The local API key for the given auth id, or null if there is none. */
    fun keyFor(id: String): String? {
        return runCatching {
            val app = App.instance
            val entry = read(authFile(app))[id] as? JsonObject ?: return null
            val key = (entry["key"] as? JsonPrimitive)?.content ?: return null
            // A blank key is reported as no key.
            key.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /** Tell the local server about a key change (PUT after saving, DELETE when removed).
     *  Returns true if the server accepted it. Skipped when the server isn't running. */
    internal fun tellServer(app: App, id: String, key: String?): Boolean {
        return try {
            // Returning false makes sync fall back to editing auth.json directly.
            if (LocalServerService.state.value != LocalServerService.State.Running) return false
            val cfg = ServerConfig(
                "http://127.0.0.1:4096",
                "opencode",
                app.store.localPassword(),
            )
            // The id is URL-encoded so it stays a single path segment.
            val b = app.api.buildRequest("/auth/${URLEncoder.encode(id, "UTF-8")}", null, config = cfg)
            val req = if (key == null) {
                b.delete().build()
            } else {
                val body = buildJsonObject {
                    put("type", "api")
                    put("key", key)
                }.toString().toRequestBody(json)
                b.put(body).build()
            }
            // use closes the response; a non-2xx status counts as not accepted.
            app.api.http.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Throwable) {
            false
        }
    }

    /** Sync the credentials with the vault. Returns how many entries changed, or null when cloud
     *  sync is off, not signed in, the local server isn't installed, or a sync is already running. */
    suspend fun sync(): Int? {
        val app = App.instance
        if (!CloudConfig.enabled || !app.cloud.signedIn || !app.local.installed) return null
        // tryLock does not wait, so a second sync started during a running one returns null
        // instead of queueing.
        if (!lock.tryLock()) return null
        // The lock is released in finally even when vaultSync or a file write throws; the
        // exception still reaches the caller.
        return try {
        withContext(Dispatchers.IO) {
            val auth = read(authFile(app))
            val actual = LinkedHashMap<String, String>()
            for ((id, v) in auth) {
                val o = v as? JsonObject ?: continue
                // Only "api" entries are synced; other entries in auth.json are kept untouched
                // through the copy into newAuth.
                if (s(o, "type") != "api") continue
                // An empty key counts as absent, so a known entry for it becomes a tombstone.
                s(o, "key")?.takeIf { it.isNotEmpty() }?.let { actual[id] = it }
            }

            val known = read(knownFile(app))
            // Every change in one run carries the same timestamp.
            val now = System.currentTimeMillis()

            // local = changes against the snapshot (new or changed key / tombstone for a removed one).
            val local = buildJsonObject {
                // Example: known {a: k1, c: k1} and actual {a: k2, b: k3} send a and b with their
                // keys, and c as a tombstone.
                for ((id, key) in actual) {
                    val k = known[id] as? JsonObject
                    if (k == null || b(k, "deleted") == true || s(k, "key") != key) {
                        put(id, buildJsonObject { put("key", key); put("at", now) })
                    }
                }
                for ((id, v) in known) {
                    val k = v as? JsonObject ?: continue
                    // An already tombstoned entry is not sent again.
                    if (b(k, "deleted") != true && id !in actual) {
                        put(id, buildJsonObject { put("deleted", true); put("at", now) })
                    }
                }
            }

            // If this throws, neither file is written, so the same changes are sent again next
            // run.
            val merged = app.cloud.vaultSync(local)

            var changed = 0
            val newAuth = auth.toMutableMap()
            var newAuthDirty = false
            val owned = KeyRing.owned()    // Entries owned by KeyRing are left to it
            for ((id, v) in merged) {
                if (id in owned) continue
                val e = v as? JsonObject ?: continue
                if (b(e, "deleted") == true) {
                    // A tombstone for a key this device doesn't hold changes nothing.
                    if (actual.containsKey(id)) {
                        changed++
                        // The copy follows every change, so a direct write keeps what the server took.
                        newAuth.remove(id)
                        // Server couldn't be told: remove it from auth.json directly
                        if (!tellServer(app, id, null)) newAuthDirty = true
                    }
                } else {
                    val key = s(e, "key") ?: continue
                    // The count includes keys the server accepted, not only those written to
                    // auth.json.
                    if (actual[id] != key) {
                        changed++
                        newAuth[id] = buildJsonObject { put("type", "api"); put("key", key) }
                        // Server couldn't be told: write it to auth.json directly
                        if (!tellServer(app, id, key)) newAuthDirty = true
                    }
                }
            }
            // auth.json is rewritten only when some change could not go through the server.
            if (newAuthDirty) {
                val f = authFile(app)
                f.parentFile?.mkdirs()
                f.writeText(JsonObject(newAuth).toString())
            }
            // The merged vault becomes the new snapshot; it is written after auth.json, so a
            // failed auth write leaves the old snapshot.
            knownFile(app).writeText(merged.toString())
            changed
        }
        } finally { lock.unlock() }
    }
}
