package com.lormedor.ocremote.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okio.BufferedSource

/**
 * One shared SSE connection. Backs off and reconnects on drop. Prefers
 * `/global/event`; if the server 404s that route, it falls back to `/event`,
 * which is directory-scoped. Lines are read with a size cap so a malformed/giant
 * frame can't exhaust memory, and consecutive `data:` lines are joined into one
 * event. Heartbeats are dropped so UI counters only move for real work.
 */
class EventStream(
    private val api: OpenCodeApi,
    private val scope: CoroutineScope,
) {
    data class Event(val directory: String?, val type: String, val props: JsonObject)

    enum class State { Offline, Connecting, Live, Retrying }

    val state = MutableStateFlow(State.Offline)

    /** Human-readable reason for the most recent stream failure (null once live). */
    val lastError = MutableStateFlow<String?>(null)

    /** Buffered so slow collectors don't stall the network read. */
    val events = MutableSharedFlow<Event>(extraBufferCapacity = 1024)

    private var job: Job? = null

    // Survives reconnects, so the 404 fallback is probed once, not per retry.
    @Volatile private var useGlobal = true

    fun ensure() {
        if (job?.isActive != true) restart()
    }

    fun restart() {
        job?.cancel()
        // Cancelling the job alone does not interrupt the blocking execute or read, so the call is
        // cancelled as well.
        call?.cancel()
        job = scope.launch(Dispatchers.IO) { loop() }
    }

    fun stop() {
        job?.cancel()
        call?.cancel()
        job = null
        state.value = State.Offline
    }

    @Volatile private var call: Call? = null

    private suspend fun loop() {
        var backoff = 1_000L
        var first = true
        while (coroutineContext.isActive) {
            state.value = if (first) State.Connecting else State.Retrying
            first = false
            try {
                // Backoff resets only once a 2xx stream opens, so repeated failed connects keep
                // growing the delay.
                connectOnce { backoff = 1_000L }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job ends the loop instead of being recorded as a
                // stream error.
                throw e
            } catch (e: Exception) {
                lastError.value = e.message
            }
            if (!coroutineContext.isActive) return
            state.value = State.Retrying
            delay(backoff)
            // Delays run 1, 2, 4, 8, then 15 seconds from there on.
            backoff = minOf(backoff * 2, 15_000L)
        }
    }

    /**
     * One connect/stream cycle. Returns normally if the `/global/event` route is
     * absent (so [loop] reconnects on the directory-scoped fallback);
     * throws with a readable message on any failure.
     */
    private suspend fun connectOnce(onOpen: () -> Unit) {
        val request = api.buildRequest(if (useGlobal) "/global/event" else "/event", null).apply {
            header("Accept", "text/event-stream"); header("Cache-Control", "no-cache"); get()
        }.build()
        val c = api.streamHttp.newCall(request)
        // Kept so that restart() and stop() on another thread can cancel the blocking call.
        call = c
        c.execute().use { resp ->
            if (resp.code == 404 && useGlobal) {
                // No global route: fall back to the directory-scoped stream.
                useGlobal = false
                // This returns normally, so the loop waits one backoff and then connects to
                // /event.
                return
            }
            if (!resp.isSuccessful) {
                // peekBody reads at most 4096 bytes. Any body that is not a JSON object with
                // "message" falls back to the generic text.
                val msg = runCatching {
                    (Json.parseToJsonElement(resp.peekBody(4096L).string()) as JsonObject)
                        .s("message")
                }.getOrNull()
                throw ApiException(resp.code, msg ?: "Event stream failed (HTTP ${resp.code})")
            }
            val body = resp.body ?: return
            val source = body.source()
            onOpen()
            lastError.value = null
            state.value = State.Live
            // Emitted on every connect, including reconnects, before any server events.
            events.emit(Event(null, "client.connected", emptyJson))

            val data = StringBuilder()
            var discardLong = false // dropping the rest of a too-long line
            while (coroutineContext.isActive) {
                val line = readLineLimited(source) ?: break
                // TOO_BIG is matched by identity, so a real line with the same characters never
                // matches. The partial event is cleared because its tail is being skipped.
                if (line === TOO_BIG) { discardLong = true; data.setLength(0); continue }
                if (discardLong) {
                    if (line.isEmpty()) {
                        // End of the oversized event: tell consumers it was dropped.
                        discardLong = false
                        events.emit(Event(null, "client.dropped", emptyJson))
                    }
                    continue
                }
                // This runs before the current line is appended, so the buffer can reach MAX_EVENT
                // plus one line before the event is dropped.
                if (data.length > MAX_EVENT) { data.setLength(0); discardLong = true; continue }
                when {
                    line.isEmpty() -> { if (data.isNotEmpty()) { dispatch(data.toString()); data.setLength(0) } }
                    line.startsWith(":") -> Unit // comment
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        // Only one leading space after "data:" is removed.
                        data.append(line.substring(5).removePrefix(" "))
                    }
                    else -> Unit // event:/id:/retry: ignored
                }
            }
        }
    }

    /** Reads one line, capping length to bound memory. Returns null at EOF, and
     *  [TOO_BIG] when a single line exceeds [MAX_LINE] (skipped, not buffered). */
    private fun readLineLimited(source: BufferedSource): String? {
        // The search scans at most MAX_LINE bytes and returns -1 if no newline appears within
        // them.
        val newline = source.indexOf('\n'.code.toByte(), 0L, MAX_LINE)
        if (newline >= 0L) {
            val s = source.readUtf8(newline)
            source.skip(1L) // the '\n'
            return s.removeSuffix("\r")
        }
        // A full buffer with no newline means the line exceeds MAX_LINE.
        if (source.buffer.size >= MAX_LINE) {
            // Too long: skip ahead without materialising it.
            while (true) {
                val nl = source.indexOf('\n'.code.toByte(), 0L, SKIP_CHUNK)
                if (nl >= 0L) { source.skip(nl + 1); return TOO_BIG }
                if (source.buffer.size == 0L && source.exhausted()) return null
                // Buffered bytes are discarded, and the next indexOf call refills the buffer.
                source.skip(source.buffer.size)
            }
        }
        // Under the cap but no trailing newline: clean EOF or a final partial line.
        if (source.exhausted()) return null
        // A final line with no newline is returned as-is.
        return if (source.buffer.size == 0L) null else source.readUtf8()
    }

    private suspend fun dispatch(raw: String) {
        val obj = runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return
        val payload = obj.o("payload")
        val dir: String?
        val body: JsonObject
        // Events wrapped with a payload carry their directory. Unwrapped events get a null
        // directory.
        if (payload != null) { dir = obj.s("directory"); body = payload } else { dir = null; body = obj }
        val type = body.s("type") ?: return
        if (type == "server.heartbeat") return
        events.emit(Event(dir, type, body.o("properties") ?: emptyJson))
    }
}

private const val MAX_EVENT = 6 * 1024 * 1024
private const val MAX_LINE = 4L * 1024 * 1024
private const val SKIP_CHUNK = 256L * 1024

// Sentinel compared by identity, so it is a distinct instance.
private val TOO_BIG = String(charArrayOf('\u0000', 'B', 'I', 'G'))
