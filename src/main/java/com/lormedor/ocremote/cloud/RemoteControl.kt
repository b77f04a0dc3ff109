package com.lormedor.ocremote.cloud

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.PermissionReq
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.data.s
import java.io.IOException
import java.net.Proxy
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Remote control of a linked computer from the phone: its screen, input,
 * clipboard and the agents running on it.
 */
object RemoteControl {

    /** System prompt sent along with every message typed on the phone. */
    private const val WATCHING =
        "The person is looking at this computer's screen live from their phone and " +
        "typed this request there. When the task needs the screen, use the computer_use " +
        "tool (screenshots, mouse, keyboard) on this computer; they see what you do as " +
        "you do it. Keep what you write short: one or two sentences when you are done."

    private val JSON = "application/json".toMediaType()

    /** Every linked computer except this phone and other Android devices. */
    suspend fun computers(): List<LinkedComputer> {
        val cloud = App.instance.cloud
        return cloud.computers().filter {
            it.id != cloud.selfDeviceId() && it.platform != "android"
        }
    }

    fun session(pc: LinkedComputer) = Session(pc)

    /** What the computer reports about remote control. */
    data class Info(
        val name: String,
        val enabled: Boolean,
        val screen: Boolean,
        val width: Int,
        val height: Int,
        val quick: List<String>,
        val blocked: Int,
    )

    /** A frame of the shared screen. The bitmap is null when no picture came with it. */
    class Frame(
        val bitmap: Bitmap?,
        /** Fingerprint of what is on screen, for asking later if anything changed. */
        val tag: String,
        val screenW: Int,
        val screenH: Int,
        /** Where the cursor stands. */
        val cursorX: Int,
        val cursorY: Int,
    )

    /** Where an agent task stands, read live. */
    class AgentState(
        val busy: Boolean,
        val text: String,
        val doing: String,
        val asks: List<PermissionReq>,
    )

    /** One linked computer's control surface, on whatever route is working. */
    class Session(val pc: LinkedComputer) {

        private val http = App.instance.api.http.newBuilder()
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .build()
        private val base = "${pc.url.trimEnd(*charArrayOf())}/__link/remote".toHttpUrl()
        private val auth = Credentials.basic(pc.username, pc.key)
        private val root = pc.url.trimEnd(*charArrayOf()).toHttpUrl()

        /** The direct route on the local network, when one was found. */
        @Volatile
        private var lan: Lan? = null
        /** The directory the computer is working from, asked once, read many times. */
        private var homeDir: String? = null

        private fun url(op: String, q: Map<String, String> = emptyMap()): okhttp3.HttpUrl {
            val b = base.newBuilder().addPathSegment(op)
            for ((k, v) in q) b.addQueryParameter(k, v)
            return b.build()
        }

        /** True while requests go straight to the computer on the local network. */
        val direct: Boolean get() = lan != null

        private fun build(method: String, op: String, q: Map<String, String>, body: RequestBody?, l: Lan?): Request {
            if (l == null) {
                // Through the relay, with the account's credentials.
                return Request.Builder().url(url(op, q)).header("Authorization", auth).method(method, body).build()
            }
            // Straight to the computer: the request is signed with the shared key
            // instead of carrying the account's credentials.
            val u = l.base.newBuilder().addPathSegment("remote").addPathSegment(op)
            for ((k, v) in q) u.addQueryParameter(k, v)
            val url = u.build()
            val ts = System.currentTimeMillis() + l.offset
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it) }
            val path = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(l.key.toByteArray(), "HmacSHA256"))
            val sig = mac.doFinal("$ts\n$nonce\n$method\n$path".toByteArray()).joinToString("") { "".format(it) }
            return Request.Builder().url(url)
                .header("", "$ts.$nonce.$sig")
                .method(method, body).build()
        }

        private fun <T> send(method: String, op: String, q: Map<String, String>, json: String?, read: (Response) -> T): T {
            val l = lan
            if (l != null) {
                try {
                    l.http.newCall(build(method, op, q, json?.toRequestBody(JSON), l))
                        .execute().use { r ->
                            // A refused signature falls back to the relay.
                            if (r.code == 401) throw IOException("the direct route was refused")
                            return read(r)
                        }
                } catch (_: IOException) {
                    // A failure on the direct route drops it for later requests too.
                    lan = null
                }
            }
            return http.newCall(build(method, op, q, json?.toRequestBody(JSON), null)).execute().use(read)
        }

        /**
         * Look for the computer on the local network. Its addresses are probed
         * one after another with a signed request; the first that answers is
         * used for later requests.
         */
        suspend fun findDirect(): Boolean = withContext(Dispatchers.IO) {
            if (lan != null) return@withContext true
            val info = runCatching {
                http.newCall(Request.Builder()
                    .url("${pc.url.trimEnd(*charArrayOf())}/__link/files/lan".toHttpUrl())
                    .header("Authorization", auth).get().build())
                    .execute().use { if (it.isSuccessful) Json.parseToJsonElement(it.body?.string().orEmpty()) as? JsonObject else null }
            }.getOrNull() ?: return@withContext false
            val key = info.s("key") ?: return@withContext false
            val port = info.l("port")?.toInt()?.takeIf { it > 0 } ?: return@withContext false
            val offset = ((info.l("now") ?: System.currentTimeMillis()) - System.currentTimeMillis())
            val addrs = info.a("addrs")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return@withContext false

            val quick = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
                .connectTimeout(1200, TimeUnit.MILLISECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS).build()
            for (ip in addrs.take(6)) {
                val base = runCatching { "http://$ip:$port".toHttpUrl() }.getOrNull() ?: continue
                val probe = Lan(quick, base, key, offset)
                val ok = runCatching {
                    quick.newCall(build("GET", "info", emptyMap(), null, probe)).execute().use { it.isSuccessful }
                }.getOrDefault(false)
                if (ok) {
                    val serve = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS).build()
                    lan = Lan(serve, base, key, offset)
                    return@withContext true
                }
            }
            false
        }

        /** Send a picture of this phone's screen to the computer and return its answer. */
        fun phoneFrame(q: Map<String, String>, jpeg: ByteArray?): JsonObject {
            val body = (jpeg ?: ByteArray(0)).toRequestBody("image/jpeg".toMediaType())
            val read: (Response) -> JsonObject = { r ->
                val s = r.body?.string().orEmpty()
                if (!r.isSuccessful) fail(r.code, s)
                runCatching { Json.parseToJsonElement(s) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
            }
            val l = lan
            if (l != null) {
                try {
                    l.http.newCall(build("POST", "phone-frame", q, body, l)).execute().use { r ->
                        if (r.code == 401) throw IOException("the direct route was refused")
                        return read(r)
                    }
                } catch (_: IOException) { lan = null }
            }
            return http.newCall(build("POST", "phone-frame", q, body, null)).execute().use(read)
        }

        /** Stop sharing the phone. */
        fun phoneStop() {
            send("POST", "phone-stop", emptyMap(), "{}") {}
        }

        private class Lan(val http: OkHttpClient, val base: okhttp3.HttpUrl, val key: String, val offset: Long)

        /** Throw an ApiException with a message that fits the status code. */
        private fun fail(code: Int, text: String): Nothing {
            val said = runCatching { (Json.parseToJsonElement(text) as JsonObject).s("message") }.getOrNull()
            val known = code == 405 || (code == 404 && (said == null || said == "Not found"))
            throw ApiException(
                code,
                when {
                    known -> "Update PocketCrew on ${pc.name} first: open it, This computer → Check for updates (version 0.4.5 or newer)."
                    code == 502 || code == 504 -> "${pc.name} is not answering. Is PocketCrew running on it, and is it online?"
                    else -> said ?: "${pc.name} answered $code"
                },
            )
        }

        private suspend fun get(op: String, q: Map<String, String> = emptyMap()): JsonObject =
            withContext(Dispatchers.IO) {
                send("GET", op, q, null) { r ->
                    val body = r.body?.string().orEmpty()
                    if (!r.isSuccessful) fail(r.code, body)
                    try { Json.parseToJsonElement(body) as JsonObject }
                    catch (_: Throwable) { throw ApiException(r.code, "${pc.name} sent an answer that could not be read") }
                }
            }

        private suspend fun post(op: String, body: JsonObject): JsonObject =
            withContext(Dispatchers.IO) {
                send("POST", op, emptyMap(), body.toString()) { r ->
                    val text = r.body?.string().orEmpty()
                    if (!r.isSuccessful) fail(r.code, text)
                    runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
                }
            }

        /** What the computer reports about remote control. */
        suspend fun info(): Info {
            val o = get("info")
            return Info(
                name = o.s("name")?.takeIf { it.isNotBlank() } ?: pc.name,
                enabled = o.b("enabled") ?: true,
                screen = o.b("screen") ?: false,
                width = o.l("width")?.toInt() ?: 0,
                height = o.l("height")?.toInt() ?: 0,
                quick = o.a("quick")?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
                blocked = o.l("blocked")?.toInt() ?: 0,
            )
        }

        private fun pair(v: String?): Pair<Int, Int> {
            if (v == null) return -1 to -1
            val parts = v.split(',')
            return (parts.getOrNull(0)?.trim()?.toIntOrNull() ?: -1) to
                (parts.getOrNull(1)?.trim()?.toIntOrNull() ?: -1)
        }

        /** The encoded picture of the screen, as sent. */
        suspend fun screenBytes(width: Int, quality: Int): ByteArray =
            withContext(Dispatchers.IO) {
                send("GET", "screen", mapOf("" to "$width", "" to "$quality"), null) { r ->
                    if (!r.isSuccessful) fail(r.code, r.body?.string().orEmpty())
                    r.body?.bytes() ?: ByteArray(0)
                }
            }

        /**
         * A frame of the screen, with its size, the cursor and a fingerprint.
         * With [have] set, the computer may answer without a picture.
         */
        suspend fun screen(width: Int, quality: Int, have: String?): Frame =
            withContext(Dispatchers.IO) {
                val q = buildMap {
                    put("", "$width"); put("", "$quality")
                    if (!have.isNullOrEmpty()) put("have", have)
                }
                send("GET", "screen", q, null) { r ->
                    if (!r.isSuccessful) fail(r.code, r.body?.string().orEmpty())
                    val (sw, sh) = pair(r.header("x-screen"))
                    val (cx, cy) = pair(r.header("x-cursor"))
                    val tag = r.header("x-tag").orEmpty()
                    // A 204 carries no picture.
                    val b: Bitmap? = if (r.code != 204) {
                        r.body?.bytes()?.takeIf { it.isNotEmpty() }
                            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    } else null
                    if (b == null && r.code != 204) throw ApiException(r.code, "The picture of the screen could not be read")
                    Frame(b, tag, sw, sh, cx, cy)
                }
            }

        /** Click at (x, y) on the computer's screen. */
        suspend fun click(x: Float, y: Float, button: String = "left", count: Int = 1) {
            post("input", buildJsonObject {
                put("", "click"); put("", x); put("", y); put("button", button); put("count", count)
            })
        }

        /** Drag from (x, y) to (x2, y2) in one request. */
        suspend fun drag(x: Float, y: Float, x2: Float, y2: Float) {
            post("input", buildJsonObject {
                put("", "drag"); put("", x); put("", y); put("", x2); put("", y2)
            })
        }

        suspend fun scroll(x: Float, y: Float, notches: Int) {
            post("input", buildJsonObject {
                put("", "scroll"); put("", x); put("", y); put("", notches)
            })
        }

        suspend fun type(text: String, paste: Boolean = false) {
            post("input", buildJsonObject { put("", "type"); put("text", text); put("paste", paste) })
        }

        suspend fun key(keys: String) {
            post("input", buildJsonObject { put("", "key"); put("keys", keys) })
        }

        /** Run one of the quick actions the computer offers. */
        suspend fun quick(action: String) {
            post("quick", buildJsonObject { put("action", action) })
        }

        /** Ask the computer to stop. */
        suspend fun stop() {
            post("stop", JsonObject(emptyMap()))
        }

        /** The text on the computer's clipboard. */
        suspend fun clipboard(): String = get("clipboard").s("text").orEmpty()

        suspend fun setClipboard(text: String) {
            post("clipboard", buildJsonObject { put("text", text) })
        }

        /** Open a link on the computer. */
        suspend fun open(link: String) {
            post("open", buildJsonObject { put("url", link) })
        }

        // ---- The agents, which live on the computer -------------------------

        /** A request to the agents' API at the computer's address. */
        private suspend fun agent(
            method: String,
            path: String,
            dir: String?,
            body: JsonObject? = null,
            q: Map<String, String> = emptyMap(),
        ): JsonElement = withContext(Dispatchers.IO) {
            val u = root.newBuilder()
            for (seg in path.trim(*charArrayOf()).split(*charArrayOf())) u.addPathSegment(seg)
            if (!dir.isNullOrBlank()) u.addQueryParameter("directory", dir)
            for ((k, v) in q) u.addQueryParameter(k, v)
            val r = Request.Builder().url(u.build())
                .header("Authorization", auth)
                .header("Accept", "application/json")
                .apply {
                    if (method == "GET") get()
                    else post((body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON))
                }
                .build()
            http.newCall(r).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val said = runCatching { (Json.parseToJsonElement(text) as JsonObject).s("message") }.getOrNull()
                    throw ApiException(
                        resp.code,
                        said ?: "The agents on ${pc.name} answered ${resp.code}",
                    )
                }
                if (text.isBlank()) JsonNull else runCatching { Json.parseToJsonElement(text) }.getOrDefault(JsonNull)
            }
        }

        /** The directory the agents there are working from, asked once. */
        private suspend fun home(): String {
            homeDir?.let { return it }
            val answer = agent("GET", "/path", null) as? JsonObject
            // A blank directory or the filesystem root falls back to the home folder.
            val d = answer?.s("directory")?.takeIf { it.isNotBlank() && it != "/" }
                ?: answer?.s("home")
                ?: throw ApiException(0, "The agents on ${pc.name} are not ready yet")
            homeDir = d
            return d
        }

        /** Whether a chat with this id still exists. */
        suspend fun chatExists(id: String): Boolean = try {
            val dir = home()
            agent("GET", "/session/${id}", dir) is JsonObject
        } catch (e: ApiException) {
            if (e.code == 404 || e.code == 400) false else throw e
        }

        /** Start a new chat on the computer. */
        suspend fun startChat(): String {
            val dir = home()
            val r = agent("POST", "/session", dir, buildJsonObject { put("title", "Remote control") }) as? JsonObject
            return r?.s("") ?: throw ApiException(0, "${pc.name} could not start a chat")
        }

        /** Send a message to the chat without waiting for the answer. */
        suspend fun tell(chatId: String, s: String) {
            agent("POST", "/session/${chatId}/prompt_async", home(), buildJsonObject {
                putJsonArray("parts") {
                    addJsonObject { put("type", "text"); put("text", s) }
                }
                put("system", WATCHING)
            })
        }

        /**
         * Whether the agent is still working, what it has said, the step it is
         * on, and which of its requests are waiting for an answer.
         */
        suspend fun agentState(chatId: String): AgentState {
            val dir = home()
            val statuses = agent("GET", "/session/status", dir) as? JsonObject
            val busy = statuses?.get(chatId)?.let { it as? JsonObject }?.s("type")
                .let { it == "busy" || it == "retry" }

            val asks = (agent("GET", "/permission", dir) as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
                .map { PermissionReq.parse(it, dir) }
                .filter { it.sessionId == chatId }

            var text = ""
            var doing = ""
            val msgs = agent("GET", "/session/${chatId}/message", dir, null, mapOf("limit" to "4")) as? JsonArray
                ?: JsonArray(emptyList())
            val last = msgs.mapNotNull { it as? JsonObject }
                .lastOrNull { it.o("info")?.s("role") == "assistant" }
            last?.a("parts")?.mapNotNull { it as? JsonObject }?.forEach { part ->
                when (part.s("type")) {
                    "text" -> part.s("text")?.takeIf { it.isNotBlank() }?.let {
                        text = if (text.isEmpty()) it.trim() else "$text\n${it.trim()}"
                    }
                    "tool" -> doing = part.o("state")?.s("title")?.takeIf { it.isNotBlank() }
                        ?: part.s("tool")
                        ?: ""
                }
            }
            return AgentState(busy, text.take(4000), doing.take(200), asks)
        }

        /** Answer one of the agent's requests. */
        suspend fun answer(req: PermissionReq, reply: String) {
            if (req.legacy) {
                agent("POST", "/session/${req.sessionId}/permissions/${req.id}", req.directory,
                    buildJsonObject { put("response", reply) })
            } else {
                agent("POST", "/permission/${req.id}/reply", req.directory,
                    buildJsonObject { put("reply", reply) })
            }
        }

        suspend fun stopChat(chatId: String) {
            agent("POST", "/session/${chatId}/abort", home())
        }
    }
}
