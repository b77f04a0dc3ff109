package com.lormedor.ocremote.assist

import com.lormedor.ocremote.App
import com.lormedor.ocremote.design.DesignTools
import com.lormedor.ocremote.design.MediaTools
import com.lormedor.ocremote.design.ShareTools
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The app's HTTP endpoint for the agent on this phone, on 127.0.0.1:4097. Every request needs
 * `Authorization: Bearer <local password>`. POST /open (text/plain URL) opens a link on the
 * phone; POST /design, /media and /share take one MCP JSON-RPC message each and answer it as
 * JSON, or 202 with no body for a notification.
 */
object ToolServer {
    const val PORT = 4097

    /** A sign-in link a command in the guest printed, waiting to be opened on the phone. */
    val pendingUrl = MutableStateFlow<String?>(null)

    @Volatile private var socket: ServerSocket? = null

    @Synchronized
    fun start() {
        if (socket != null) return
        val s = runCatching { ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1")) }.getOrNull() ?: return
        socket = s
        thread(name = "tool-server", isDaemon = true) {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                // Tool calls can take minutes, so each connection gets its own thread.
                thread(name = "tool-call", isDaemon = true) { runCatching { c.use { serve(it) } } }
            }
        }
    }

    private fun serve(c: Socket) {
        val input = c.getInputStream().buffered()
        val request = line(input)?.split(' ') ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input) ?: return
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
        var off = 0
        while (off < body.size) { val n = input.read(body, off, body.size - off); if (n < 0) break; off += n }

        val (code, reply) = answer(request.getOrNull(0) ?: "", request.getOrNull(1)?.substringBefore('?') ?: "",
            headers["authorization"], String(body, 0, off, Charsets.UTF_8))
        val bytes = reply?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val out = c.getOutputStream()
        out.write(("HTTP/1.1 $code ${if (code < 300) "OK" else "Error"}\r\n" +
            (if (reply != null) "Content-Type: application/json\r\n" else "") +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    /** Status and JSON body (null for none) for one request. */
    private fun answer(method: String, path: String, auth: String?, body: String): Pair<Int, String?> {
        if (auth != "Bearer ${App.instance.store.localPassword()}") return 401 to null
        if (method != "POST") return 405 to null
        if (path == "/open") {
            PhoneTools.openLink(body)
            return 200 to null
        }
        val handler: (JsonObject) -> JsonObject? = when (path) {
            "/design" -> DesignTools::handle
            "/media" -> MediaTools::handle
            "/share" -> ShareTools::handle
            else -> return 404 to null
        }
        val msg = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrNull()
            ?: return 400 to null
        val reply = handler(msg) ?: return 202 to null
        return 200 to reply.toString()
    }

    /** One CRLF-terminated header line, or null at the end of the stream. */
    private fun line(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }
}
