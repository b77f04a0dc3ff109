/*
 * Keeps an outbound web socket to the relay open while this phone is set to share its local
 * server, and carries requests arriving on it to that server. ensure decides whether the link
 * should run and starts or stops the loop coroutine, which registers the phone, runs one
 * connection through connect, then backs off and repeats. Text frames go through handle: a
 * bodiless request is carried at once, one with a body is buffered in waiting until its last body
 * frame, and a cancel drops it from waiting and calls. carry runs the local HTTP call on the IO
 * dispatcher and streams back a res frame, base64 body frames and a last frame, or an err frame on
 * failure. calls and waiting are touched by the socket thread, carry coroutines and stop, hence
 * the concurrent maps.
 */
package com.lormedor.ocremote.cloud

import android.util.Base64
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Serves a phone's own local opencode server to the user's computers, over an
 * outbound web socket the phone dials itself. Requests arriving on the socket
 * are carried to the local server and its answers are passed back.
 */
object PhoneLink {
    /**
     * Off when no link runs, Connecting from each round's start until onOpen fires, Online after
     * it; loop sets Connecting again whenever a link ends.
     */
    enum class State { Off, Connecting, Online }

    private val state_ = MutableStateFlow(State.Off)
    /**
     * The mutable flow itself is exposed, so code outside can write the state as well as read it.
     */
    val state: MutableStateFlow<State> get() = state_

    private var job: Job? = null

    /**
     * Raw bytes per response body frame; base64 grows this by 4/3, so each frame's payload is
     * about 240 KiB.
     */
    private const val CHUNK = 180 * 1024

    // Request headers that are not passed on to the local server.
    internal val SKIP = setOf(
        "host", "content-length", "authorization",
        "connection", "accept-encoding", "transfer-encoding", "cookie",
    )

    // Calls in flight, by id, so a cancel from the server stops the work on the
    // phone too.
    internal val calls = ConcurrentHashMap<String, Call>()

    // Requests whose body is still arriving, by id, with the opening frame and
    // the bytes read so far.
    private val waiting = ConcurrentHashMap<String, Waiting>()

    // A client of its own for the local server: no proxy and no read timeout.
    internal val local: OkHttpClient by lazy {
        // A read timeout of 0 disables it, so a long-running or slowly streaming local response is
        // never cut off by the client.
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * code is the HTTP status when the socket failed with a response, the close code on a clean
     * close, or 0 when it failed without a response.
     */
    class Ended(val opened: Boolean, val code: Int, val why: String = "")

    /**
     * head is the opening req frame, later passed to carry as the request description.
     */
    private class Waiting(val head: JsonObject, val body: ByteArrayOutputStream)

    /**
     * All five conditions must hold; if any is false, ensure tears the link down.
     */
    private fun wanted(app: App): Boolean =
        CloudConfig.enabled && app.cloud.signedIn && app.store.shareThisPhone.value &&
            app.local.installed && LocalServerService.state.value == LocalServerService.State.Running

    /**
     * Can be called repeatedly: an active job is left alone, and only a missing or finished one is
     * relaunched.
     */
    fun ensure() {
        val app = App.instance
        if (!wanted(app)) {
            stop()
            return
        }
        if (job?.isActive == true) return
        job = app.scope.launch(Dispatchers.IO) { loop(app) }
    }

    fun stop() {
        job?.cancel(); job = null
        // Cancelling the calls makes their blocking execute or reads fail inside carry; clearing
        // waiting discards partly received bodies.
        calls.values.forEach { runCatching { it.cancel() } }; calls.clear(); waiting.clear()
        state_.value = State.Off
    }

    // Reconnects with a backoff from 2s up to 60s, reset once a link has opened.
    internal suspend fun loop(app: App) {
        // Failed rounds double the wait: 2s, 4s, 8s, 16s, 32s, then 64s is capped to 60s.
        var backoff = 2000L
        while (coroutineContext.isActive) {
            state_.value = State.Connecting
            val registered = runCatching { app.cloud.selfDevice() }
            val self = registered.getOrNull()
            if (self == null) {
                val trouble = registered.exceptionOrNull()
                Diag.report("phone-link", "This phone could not register itself for its computers", trouble?.message.orEmpty())
                delay(backoff); backoff = (backoff * 2).coerceAtMost(60_000); continue
            }
            val end = connect(app, self.token)
            // The socket these calls answer to is gone, so they are abandoned before the next
            // round.
            calls.values.forEach { runCatching { it.cancel() } }; calls.clear(); waiting.clear()
            state_.value = State.Connecting
            // A rejected token is forgotten so the next round registers again.
            if (end.code == 401) app.cloud.forgetSelfToken()
            if (!end.opened) {
                Diag.report("phone-link", "The phone's link to the server did not open" + (if (end.code != 0) " (HTTP ${end.code})" else ""), end.why)
            }
            // After a link that did open, the wait returns to a fixed 2s and the doubling starts
            // over.
            backoff = if (end.opened) 2000 else (backoff * 2).coerceAtMost(60_000)
            delay(backoff)
        }
    }

    private suspend fun connect(app: App, token: String): Ended {
        // Completed by whichever of onFailure or onClosed comes first; a later complete has no
        // effect.
        val ended = CompletableDeferred<Ended>()
        // Reads never time out on their own; the pings let OkHttp notice a dead
        // connection and fail the socket.
        val client = app.api.http.newBuilder()
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(CloudConfig.RELAY_URL.trimEnd('/') + "/link/ws")
            .header("Authorization", "Bearer $token").build()
        var opened = false
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened = true
                state_.value = State.Online
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A bad frame is only reported; the socket stays up for other requests.
                runCatching { handle(app, webSocket, text) }
                    .onFailure { Diag.report("phone-link", "The phone's link dropped a request", it.message.orEmpty()) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ended.complete(Ended(opened, response?.code ?: 0, t.message.orEmpty()))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ended.complete(Ended(opened, code, reason))
            }
        })
        // The finally also runs when the coroutine is cancelled by stop, so cancelling the job
        // closes the socket.
        try { return ended.await() } finally { socket.cancel() }
    }

    internal fun handle(app: App, ws: WebSocket, text: String) {
        // Frames that are not JSON objects or carry no id are ignored.
        val frame = Json.parseToJsonElement(text) as? JsonObject ?: return
        val id = s(frame, "id") ?: return
        when (s(frame, "t")) {
            "req" -> if (b(frame, "body") == true) waiting[id] = Waiting(frame, ByteArrayOutputStream())
            else carry(app, ws, id, frame, null)
            "body" -> {
                // Body frames for an id never announced, or already cancelled, are dropped.
                val p = waiting[id] ?: return
                p.body.write(Base64.decode(s(frame, "d") ?: "", Base64.DEFAULT))
                if (b(frame, "last") == true) { waiting.remove(id); carry(app, ws, id, p.head, p.body.toByteArray()) }
            }
            "cancel" -> {
                waiting.remove(id)
                // Covers both stages: a request still buffering and one already running against
                // the local server.
                calls.remove(id)?.cancel()
            }
        }
    }

    // Waits a while for the socket's outgoing queue to drain before adding more.
    internal fun send(ws: WebSocket, frame: JsonObject) {
        // At 15 ms per spin, a queue held above 4,194,304 bytes delays this frame by up to 4000 ×
        // 15 ms = 60 s, after which it is sent anyway.
        var spins = 0
        while (ws.queueSize() > 4_194_304L) {
            if (spins++ >= 4000) break
            Thread.sleep(15)
        }
        // The exception ends carry's streaming loop and sends it to its err path.
        if (!ws.send(frame.toString())) throw IOException("The connection closed")
    }

    private fun carry(app: App, ws: WebSocket, id: String, head: JsonObject, body: ByteArray?) {
        app.scope.launch(Dispatchers.IO) {
            val method = s(head, "method") ?: "GET"
            val request = Request.Builder()
                .url(LocalRuntime.URL + (s(head, "path") ?: "/"))
                // The engine on this phone takes its own password, never the caller's.
                .header("Authorization", Credentials.basic("opencode", app.store.localPassword()))
            (head["headers"] as? JsonObject)?.forEach { (name, value) ->
                val text = (value as? JsonPrimitive)?.contentOrNull
                // Names are lowercased before the SKIP check, so "Authorization" from the caller
                // cannot replace the local password set above.
                if (text != null && name.lowercase() !in SKIP) request.header(name, text)
            }
            val payload = body?.toRequestBody()
                ?: if (method == "GET" || method == "HEAD") null else ByteArray(0).toRequestBody()
            val call = local.newCall(request.method(method, payload).build())
            // Registered before execute so a cancel frame can reach the running call.
            calls[id] = call
            try {
                call.execute().use { response ->
                    send(ws, buildJsonObject {
                        put("t", "res"); put("id", id); put("status", response.code)
                        // The JSON object keeps one value per name, so a header repeated in the
                        // response keeps only its last value.
                        putJsonObject("headers") { response.headers.forEach { (name, value) -> put(name, value) } }
                    })
                    val source = response.body?.byteStream()
                    val chunk = ByteArray(CHUNK)
                    while (source != null) {
                        // A read may return fewer bytes than CHUNK; only the first n are encoded.
                        val n = source.read(chunk)
                        if (n < 0) break
                        send(ws, buildJsonObject {
                            put("t", "body"); put("id", id)
                            put("d", Base64.encodeToString(chunk, 0, n, Base64.NO_WRAP))
                        })
                    }
                    // A body frame with last and no data marks the end of the response.
                    send(ws, buildJsonObject { put("t", "body"); put("id", id); put("last", true) })
                }
            } catch (e: Exception) {
                // Wrapped because the socket may already be closed, which is often why this path
                // runs.
                runCatching { send(ws, buildJsonObject { put("t", "err"); put("id", id); put("why", e.message.orEmpty()) }) }
            } finally {
                // Runs on success, failure and cancel, so calls only ever holds requests in
                // flight.
                calls.remove(id)
            }
        }
    }
}
