package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalServerService
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps MCP connectors in step between the cloud and the local opencode
 * install. The phone's own connectors listed in [OWN] are never synced.
 */
object ConnectorSync {

    private val lock = Mutex()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * 1 to 40 characters, starting with a lowercase letter or digit. Other names are never added
     * or removed.
     */
    private val NAME = Regex("^[a-z0-9][a-z0-9_-]{0,39}$")

    /** Names of the phone's own connectors, which are never synced. */
    val OWN = setOf("computer", "phone", "memory", "pc", "motion", "design", "share", "media", "schedule")

    // Each connector's fingerprint as of the last sync.
    internal fun knownFile(app: App) = File(app.filesDir, "connectors-known.json")

    // Empty when the file is missing or is not a JSON object.
    internal fun read(f: File): JsonObject = runCatching {
        Json.parseToJsonElement(f.readText()) as JsonObject
    }.getOrElse { JsonObject(emptyMap()) }

    // Object keys are written in sorted order, so equal content always
    // gives the same string.
    private fun stable(e: JsonElement?): String = when (e) {
        null -> "null"
        is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") { k ->
            "${JsonPrimitive(k)}:${stable(e[k])}"
        }
        is JsonArray -> e.joinToString(",", "[", "]") { stable(it) }
        else -> e.toString()
    }

    // Short SHA-256 fingerprint of a connector's url, oauth, headers and auth.
    internal fun sig(e: JsonObject): String {
        val pick = buildJsonObject {
            // A missing url hashes the same as an empty one. Missing oauth, headers and auth hash
            // as null.
            put("url", e["url"] ?: JsonPrimitive(""))
            put("oauth", e["oauth"] ?: JsonNull)
            put("headers", e["headers"] ?: JsonNull)
            put("auth", e["auth"] ?: JsonNull)
        }
        val d = MessageDigest.getInstance("SHA-256").digest(stable(pick).toByteArray())
        // Keeps the first 32 hex characters, which is 128 of the digest's 256 bits.
        return d.joinToString("") { "%02x".format(it) }.take(32)
    }

    // Keeps only the tokens, clientInfo and serverUrl of an auth entry;
    // null when none of them is there.
    private fun pickAuth(a: JsonElement?): JsonObject? {
        val o = a as? JsonObject ?: return null
        val keep = o.filterKeys { it == "tokens" || it == "clientInfo" || it == "serverUrl" }
        return if (keep.isNotEmpty()) JsonObject(keep) else null
    }

    internal fun here(app: App): Map<String, JsonObject> {
        val auth = read(app.local.mcpAuthFile)
        return app.local.mcpEntries()
            .filterKeys { it.matches(NAME) && it !in OWN }
            .mapNotNull { (name, v) ->
                val url = v.s("url") ?: return@mapNotNull null
                name to buildJsonObject {
                    put("url", url)
                    (v["oauth"] as? JsonObject)?.takeIf { it.isNotEmpty() }?.let { put("oauth", it) }
                    (v["headers"] as? JsonObject)?.takeIf { it.isNotEmpty() }?.let { put("headers", it) }
                    pickAuth(auth[name])?.takeIf {
                        // A login tagged with another server address is left out.
                        it.s("serverUrl") == null || it.s("serverUrl") == url
                    }?.let { put("auth", it) }
                }
            }.toMap()
    }

    private fun local(app: App) = ServerConfig("http://127.0.0.1:4096", "opencode", app.store.localPassword())

    private fun running() = LocalServerService.state.value == LocalServerService.State.Running

    /**
     * Sends a request to the local opencode server. False when it is not
     * running or the call fails or is not successful.
     */
    internal fun tell(app: App, method: String, path: String, body: JsonElement?): Boolean {
        return runCatching {
            if (!running()) return false
            val b = app.api.buildRequest(path, null, config = local(app))
            val req = (if (method == "POST")
                b.post((body?.toString() ?: "{}").toRequestBody(jsonType))
            else b.delete()).build()
            app.api.http.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /**
     * Replaces the MCP auth file with [next] and makes it readable by the
     * owner only.
     */
    internal fun writeAuth(app: App, next: Map<String, JsonElement>) {
        val f = app.local.mcpAuthFile
        f.parentFile?.mkdirs()
        // Written to a temporary file first, then moved into place.
        val tmp = File(f.parentFile, "mcp-auth.json.tmp")
        tmp.writeText(JsonObject(next).toString())
        // If the rename fails, the file is written in place and the temporary copy is deleted.
        if (!tmp.renameTo(f)) { f.writeText(JsonObject(next).toString()); tmp.delete() }
        // Read access is first cleared for everyone and then given back to the owner. Failures
        // here are ignored.
        runCatching { f.setReadable(false, false); f.setReadable(true, true) }
    }

    /**
     * Brings the local connectors into line with the cloud. Null when sync
     * is off, the user is signed out, opencode is not installed, another
     * sync is running or the cloud list could not be read.
     *
     * Returns how many connector names were touched; removed ones are
     * counted with a leading "-".
     */
    suspend fun sync(): Int? {
        val app = App.instance
        if (!CloudConfig.enabled || !app.cloud.signedIn || !app.local.installed) return null
        // A sync that finds another one running returns null at once instead of waiting, so
        // callers never queue behind each other.
        if (!lock.tryLock()) return null
        try {
            val touched = withContext(Dispatchers.IO) {
                // A failed cloud read ends the sync with null. The lock is still released in the
                // finally block.
                val cloud: Map<String, JsonObject> = app.cloud.connectors().getOrNull() ?: return@withContext null
                val mine = here(app)
                val known = read(knownFile(app))

                // Cloud connectors that changed since the last sync and do not
                // already match what is here.
                val addLocal = cloud.filter { (name, cfg) ->
                    name.matches(NAME) && name !in OWN &&
                        sig(cfg) != known.s(name) && mine[name]?.let { sig(it) } != sig(cfg)
                }
                // Connectors synced before that the cloud no longer has and
                // that were not changed here since.
                val removeLocal = mine.filter { (name, cfg) ->
                    name !in cloud && known.s(name) == sig(cfg)
                }.keys

                val remembered = known.toMutableMap()
                val names = mutableListOf<String>()
                if (addLocal.isNotEmpty()) {
                    // The login is stripped from the config sent to opencode. It goes into the
                    // auth file separately below.
                    val mcp = JsonObject(addLocal.mapValues { (_, v) -> JsonObject(v - "auth") })
                    // All additions go in one request. If it fails, nothing is remembered and
                    // nothing is counted, so the same connectors are tried again on the next sync.
                    if (tell(app, "POST", "/config", buildJsonObject { put("mcp", mcp) })) {
                        addLocal.forEach { (name, v) ->
                            remembered[name] = JsonPrimitive(sig(v))
                            names += name
                        }
                    }
                }
                removeLocal.forEach { name ->
                    if (tell(app, "DELETE", "/mcp/$name", null)) {
                        remembered.remove(name)
                        names += "-$name"
                    }
                }

                // Logins follow the connectors that were written or removed.
                val auth = read(app.local.mcpAuthFile).toMutableMap()
                var authChanged = false
                addLocal.forEach { (name, v) ->
                    val login = v["auth"] as? JsonObject
                    // A login is copied only for connectors the server accepted, so the auth file
                    // never holds one for a connector that was not written.
                    if (name in names && login != null) {
                        auth[name] = login
                        authChanged = true
                    }
                }
                removeLocal.forEach { name ->
                    if ("-$name" in names && auth.remove(name) != null) authChanged = true
                }
                if (authChanged) writeAuth(app, auth)

                // A failed write is ignored. The next sync then compares against the older
                // fingerprints and may repeat work.
                runCatching { knownFile(app).writeText(JsonObject(remembered).toString()) }
                names
            } ?: return null

            if (touched.isNotEmpty() && running()) {
                // Let opencode settle before anything else touches it.
                delay(2000)
                withContext(Dispatchers.IO) {
                    val entries = app.local.mcpEntries()
                    // Removed names carry a leading "-" and are skipped. Each added config is read
                    // back from the local entries rather than taken from the cloud copy.
                    touched.filter { !it.startsWith("-") }.forEach { n ->
                        // Register each written connector with the running server.
                        val cfg = entries[n] ?: return@forEach
                        tell(app, "POST", "/mcp", buildJsonObject { put("name", n); put("config", cfg) })
                    }
                }
            }
            return touched.size
        } finally {
            lock.unlock()
        }
    }
}
