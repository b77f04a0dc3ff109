package com.lormedor.ocremote.cloud

import android.content.Context
import android.os.Build
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.push.Push
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Comparator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The account on the app's own cloud ([CloudConfig.BASE_URL]): sign-in, the trial/subscription
 * state, this phone's device record, chat backup and the synced slots (key ring, vault,
 * connectors, memory), diagnostics, push and speech-to-text.
 *
 * Every call is JSON over HTTPS under `/api`, signed with `Authorization: Bearer <token>`.
 * The token, the user and the entitlement are kept in the "oc_cloud" preferences.
 */
class CloudAccount(private val app: App) {

    private val prefs = app.getSharedPreferences("oc_cloud", Context.MODE_PRIVATE)
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).writeTimeout(90, TimeUnit.SECONDS)
        .build()

    private val user_ = MutableStateFlow(savedUser())
    /** The signed-in user; null while signed out. */
    val user: StateFlow<CloudUser?> = user_

    private val entitlement_ = MutableStateFlow(Entitlement.parse(savedJson("entitlement")))
    /** Trial / subscription state, as the cloud last gave it. */
    val entitlement: StateFlow<Entitlement> = entitlement_

    private val lastSttEngine_ = MutableStateFlow<String?>(null)
    /** The model the cloud used for the last transcription ("gpt-4o-transcribe", "whisper"). */
    val lastSttEngine: StateFlow<String?> = lastSttEngine_

    val signedIn: Boolean get() = user_.value != null && prefs.getString("token", null) != null

    /** The app asks for the login screen while the cloud is on and nobody is signed in, or the
     *  trial/subscription has run out where the cloud enforces it. */
    val needsLogin: Boolean get() = CloudConfig.enabled && (!signedIn || entitlement_.value.locked)

    init {
        // Signing in brings push along; the phone's link follows the engine and the account.
        // Dispatched, so both start once App has its cloud.
        app.scope.launch(Dispatchers.Main) { user_.collect { if (it != null) runCatching { Push.setup() } } }
        app.scope.launch(Dispatchers.Main) { LocalServerService.state.collect { PhoneLink.ensure() } }
    }

    // ---------- HTTP ----------

    private fun base(): String = CloudConfig.BASE_URL.trimEnd('/')

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /** One call to the cloud. Answers the parsed JSON (null for an empty or `null` body); a
     *  failed status throws [ApiException], a failed connection [IOException]. */
    private fun call(method: String, path: String, body: RequestBody? = null): JsonElement? {
        val b = Request.Builder().url(base() + path)
            .method(method, body ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(jsonType))
        prefs.getString("token", null)?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // A refused token means the session is over on the server.
                if (r.code == 401 && prefs.getString("token", null) != null) forget()
                val why = runCatching { (Json.parseToJsonElement(text) as JsonObject).s("message") }.getOrNull()
                throw ApiException(r.code, why ?: "The cloud answered ${r.code}")
            }
            if (text.isBlank()) return null
            return Json.parseToJsonElement(text).takeIf { it !is JsonNull }
        }
    }

    private fun json(method: String, path: String, body: JsonElement? = null): JsonElement? =
        call(method, path, body?.toString()?.toRequestBody(jsonType))

    private fun obj(method: String, path: String, body: JsonElement? = null): JsonObject =
        json(method, path, body) as? JsonObject ?: throw ApiException(0, "The cloud sent an answer that could not be read")

    // ---------- account ----------

    private fun savedJson(k: String): JsonObject? =
        prefs.getString(k, null)?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }

    private fun savedUser(): CloudUser? = savedJson("user")?.let(::parseUser)

    private fun parseUser(o: JsonObject): CloudUser? = o.s("email")?.let { CloudUser(it, o.s("name"), o.s("avatarUrl")) }

    /** Take the account part of an answer: {token?, user, entitlement}. */
    private fun take(o: JsonObject) {
        val e = prefs.edit()
        o.s("token")?.let { e.putString("token", it) }
        o.o("entitlement")?.let { e.putString("entitlement", it.toString()); entitlement_.value = Entitlement.parse(it) }
        val u = o.o("user")?.let(::parseUser)
        if (u != null) e.putString("user", o.o("user").toString())
        e.apply()
        if (u != null) user_.value = u
    }

    private fun forget() {
        prefs.edit().remove("token").remove("user").remove("entitlement").remove("device_token").apply()
        entitlement_.value = Entitlement.parse(null)
        user_.value = null
    }

    /** Sign in with email and password, or make the account first when [create] is set.
     *  Throws [ApiException] with the cloud's message when that fails. */
    suspend fun signIn(email: String, password: String, create: Boolean = false) = withContext(Dispatchers.IO) {
        val o = obj("POST", if (create) "/api/auth/register" else "/api/auth/login", buildJsonObject {
            put("email", email.trim()); put("password", password)
        })
        if (o.s("token") == null) throw ApiException(0, "The cloud did not sign you in")
        take(o)
    }

    /** Sign out on this phone; the collector in App then clears what was synced. */
    fun signOut() = forget()

    /** Bring the user and the trial/subscription state up to date. Never throws. */
    suspend fun refresh() {
        if (!signedIn) return
        withContext(Dispatchers.IO) { runCatching { take(obj("GET", "/api/me")) } }
    }

    /** After signing out: drop what this phone keeps of the account. */
    fun disconnect() {
        PhoneLink.stop()
        Memory.clearLocal()
        PcTools.clearLocal()
        prefs.edit().remove("device_token").apply()
    }

    // ---------- devices ----------

    suspend fun computers(): List<LinkedComputer> = withContext(Dispatchers.IO) {
        obj("GET", "/api/devices").a("devices").orEmpty().mapNotNull { el ->
            val d = el as? JsonObject ?: return@mapNotNull null
            LinkedComputer(
                id = d.s("id") ?: return@mapNotNull null,
                name = d.s("name") ?: "Computer",
                platform = d.s("platform") ?: "",
                online = d.b("online") == true,
                lastSeenAt = d.s("lastSeenAt"),
                url = d.s("url") ?: "",
                username = d.s("username") ?: "",
                key = d.s("key") ?: "",
            )
        }
    }

    fun selfDeviceId(): String? = prefs.getString("device_id", null)

    /** Register this phone (or renew its record) and answer its id and relay token. */
    suspend fun selfDevice(): SelfDevice = withContext(Dispatchers.IO) {
        val id = selfDeviceId()
        val token = prefs.getString("device_token", null)
        if (id != null && token != null) return@withContext SelfDevice(id, token)
        register(app.store.shareThisPhone.value)
    }

    private fun register(sharing: Boolean): SelfDevice {
        val o = obj("POST", "/api/devices/self", buildJsonObject {
            selfDeviceId()?.let { put("id", it) }
            put("name", Build.MODEL ?: "Phone")
            put("platform", "android")
            put("sharing", sharing)
        })
        val d = SelfDevice(o.s("id") ?: throw ApiException(0, "No device id"), o.s("token") ?: throw ApiException(0, "No device token"))
        prefs.edit().putString("device_id", d.id).putString("device_token", d.token).apply()
        return d
    }

    fun forgetSelfToken() { prefs.edit().remove("device_token").apply() }

    /** Offer this phone's engine to the user's computers. */
    fun registerShareTerminal() = shareTerminal(true)

    fun deactivateShareTerminal() = shareTerminal(false)

    private fun shareTerminal(on: Boolean) {
        if (!on) PhoneLink.stop()
        if (!CloudConfig.enabled || !signedIn) return
        app.scope.launch(Dispatchers.IO) {
            runCatching { register(on) }
            if (on) PhoneLink.ensure()
        }
    }

    // ---------- synced slots ----------

    suspend fun keyringSync(local: JsonObject): JsonObject =
        withContext(Dispatchers.IO) { obj("POST", "/api/keyring", local) }

    suspend fun vaultSync(local: JsonObject): JsonObject =
        withContext(Dispatchers.IO) { obj("POST", "/api/vault", local) }

    suspend fun connectors(): Result<Map<String, JsonObject>> = withContext(Dispatchers.IO) {
        runCatching { obj("GET", "/api/connectors").mapNotNull { (k, v) -> (v as? JsonObject)?.let { k to it } }.toMap() }
    }

    /** The memory document; [ops] null reads it, otherwise applies the change first. */
    suspend fun memory(ops: JsonObject?): JsonObject = withContext(Dispatchers.IO) {
        if (ops == null) obj("GET", "/api/memory") else obj("POST", "/api/memory", ops)
    }

    suspend fun diag(kind: String, message: String, detail: String, version: String, device: String) {
        withContext(Dispatchers.IO) {
            json("POST", "/api/diag", buildJsonObject {
                put("kind", kind); put("message", message); put("detail", detail)
                put("version", version); put("device", device)
            })
        }
    }

    // ---------- push ----------

    /** Firebase options for push, or null when the cloud offers no push. */
    suspend fun pushConfig(): JsonObject? = withContext(Dispatchers.IO) { json("GET", "/api/push/config") as? JsonObject }

    suspend fun pushRegister(token: String, prev: String?, version: String) {
        withContext(Dispatchers.IO) {
            json("POST", "/api/push/register", buildJsonObject {
                put("token", token); put("prev", prev); put("version", version)
                selfDeviceId()?.let { put("device", it) }
            })
        }
    }

    // ---------- app updates ----------

    /** The release the cloud offers ({versionCode, versionName, notes, size, sha256, url,
     *  mandatory}), or null when it offers none. Asked signed in or not. */
    suspend fun appUpdate(): JsonObject? = withContext(Dispatchers.IO) { json("GET", "/api/app/update") as? JsonObject }

    // ---------- speech ----------

    /** Speech to text on the cloud. A failed connection reads as [ApiException] code 0. */
    suspend fun transcribe(wav: ByteArray, lang: String?, prompt: String?): String = withContext(Dispatchers.IO) {
        val q = listOfNotNull(lang?.let { "lang=" + enc(it) }, prompt?.let { "prompt=" + enc(it) })
            .joinToString("&", "?")
        val o = try {
            call("POST", "/api/stt$q", wav.toRequestBody("audio/wav".toMediaType())) as? JsonObject
        } catch (e: IOException) {
            throw ApiException(0, e.message ?: "No connection")
        } ?: throw ApiException(0, "The cloud sent no text")
        lastSttEngine_.value = o.s("engine")
        o.s("text").orEmpty()
    }

    // ---------- chat backup ----------

    private val syncing = Mutex()

    private fun entries(): List<CloudSession> = obj("GET", "/api/sessions").a("sessions").orEmpty().mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val info = o.o("info") ?: return@mapNotNull null
        CloudSession(SessionInfo.parse(info), o, o.l("updatedAt") ?: syncUpdated(info), o.b("deleted") == true)
    }

    /** The backed-up chats, newest first. */
    suspend fun listCloud(): List<CloudSession> = withContext(Dispatchers.IO) {
        entries().filter { !it.deleted }.sortedWith(NewestBackupFirst())
    }

    /** The messages of one backed-up chat, each {info, parts}. */
    suspend fun history(id: String): List<JsonElement> = withContext(Dispatchers.IO) {
        obj("GET", "/api/sessions/" + enc(id)).a("messages").orEmpty()
    }

    suspend fun deleteBackupSession(id: String) {
        withContext(Dispatchers.IO) { json("DELETE", "/api/sessions/" + enc(id)) }
    }

    /** Put a backed-up chat into the engine on this phone; answers what to tell the user. */
    suspend fun restoreSessionToLocal(id: String): String = withContext(Dispatchers.IO) {
        val export = obj("GET", "/api/sessions/" + enc(id))
        val info = export.o("info") ?: throw ApiException(0, "The backup has no chat in it")
        val s = CloudSession(SessionInfo.parse(info), export, syncUpdated(info), false)
        writeImportFile(app.local, s, export)
        val p = app.local.command(listOf("opencode", "import", "/root/.ocr-import/${s.info.id}.json")).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IllegalStateException("The phone's engine could not take it: ${out.trim().takeLast(200)}")
        "“${s.info.title}” is on this phone now"
    }

    /** Back up the chats of the server this phone uses: each one changed since its copy in the
     *  cloud goes up with its messages, newest first. A chat deleted from the backup goes up again
     *  only once it changes. Never throws. */
    suspend fun sync() {
        if (!CloudConfig.enabled || !signedIn || app.store.config.value == null) return
        if (!syncing.tryLock()) return
        try {
            withContext(Dispatchers.IO) { runCatching { backup() } }
        } finally { syncing.unlock() }
    }

    private suspend fun backup() {
        val have = entries().associate { it.info.id to it.updatedAt }
        val dirs = (app.api.get("/project") as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.s("worktree") }
        val all = LinkedHashMap<String, JsonObject>()
        for (dir in listOf(null) + dirs) {
            runCatching { app.api.get("/session", dir) as? JsonArray }.getOrNull().orEmpty().forEach { el ->
                val o = el as? JsonObject ?: return@forEach
                o.s("id")?.let { all.putIfAbsent(it, o) }
            }
        }
        val due = all.values.filter { syncUpdated(it) > (have[it.s("id")] ?: -1L) }
            .sortedWith(NewestChatFirst()).take(50)
        for (o in due) {
            val id = o.s("id") ?: continue
            val messages = app.api.get("/session/" + enc(id) + "/message", o.s("directory"))
            json("PUT", "/api/sessions/" + enc(id), buildJsonObject {
                put("info", o); put("messages", messages); put("updatedAt", syncUpdated(o))
            })
        }
    }

    companion object {
        /** When a chat last changed: its updated time, else its created time. */
        fun syncUpdated(o: JsonObject): Long = o.o("time")?.let { it.l("updated") ?: it.l("created") } ?: 0L
    }
}

/**
 * Arguments are swapped so a larger updatedAt sorts first, giving newest first.
 */
private class NewestBackupFirst : Comparator<CloudSession> { override fun compare(a: CloudSession, b: CloudSession) = compareValues(b.updatedAt, a.updatedAt) }

/** Newest first. */
private class NewestChatFirst : Comparator<JsonObject> { override fun compare(a: JsonObject, b: JsonObject) = compareValues(CloudAccount.syncUpdated(b), CloudAccount.syncUpdated(a)) }

/**
 * Writes the session's export JSON into the rootfs import directory.
 */
fun writeImportFile(rt: LocalRuntime, s: CloudSession, export: JsonObject) {
    val dir = File(rt.rootfs, "root/.ocr-import")
    val f = File(dir, "${s.info.id}.json")
    // Canonical paths resolve ".." and symlinks, so an id like "../x" fails here instead of
    // writing outside dir.
    require(f.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath())) {
        "Session id does not resolve inside the import directory"
    }
    f.parentFile?.mkdirs()
    f.writeText(export.toString())
}
