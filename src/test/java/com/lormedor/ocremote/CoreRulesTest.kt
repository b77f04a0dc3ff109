/*
 * Checks core rules without a screen flow. It covers how the app state routes engine events into
 * threads, prompts and notices, that API errors carry the server's words and leave state
 * unchanged, that a blank key is not kept, and how the event stream reads its frames. Events are
 * built with ev and fed straight to onEvent. The stream test runs a small raw-socket HTTP server
 * on a free port, answering 404 on /global/event, so the stream must fall back to /event.
 */
package com.lormedor.ocremote

import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.Notice
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.ServerStore
import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.Part
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The rules the core's jobs rest on: event routing, error paths, the stream's reading. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * Builds an event with directory /w unless told otherwise; props must be a JSON object, or the
     * cast throws.
     */
    private fun ev(type: String, props: String, dir: String? = "/w") =
        EventStream.Event(dir, type, Json.parseToJsonElement(props) as JsonObject)

    @Test
    fun eventsRouteToThreadsPromptsAndNotices() {
        val p = Phone().signedIn()
        val st = p.app.state
        val notices = mutableListOf<Notice>()
        // Collects notices in the app's scope; the idle before the checks gives the collector time
        // to catch up.
        p.app.scope.launch { st.notices.collect { notices += it } }
        // The thread is taken before any event arrives, so its messages flow must follow the
        // events that come later.
        val t = st.thread("s1")
        st.onEvent(ev("session.created", """{"info":{"id":"s1","title":"Mine","directory":"/w"}}"""))
        st.onEvent(ev("message.updated", """{"info":{"id":"m1","sessionID":"s1","role":"assistant","time":{"created":1}}}"""))
        st.onEvent(ev("message.part.updated", """{"part":{"id":"p1","sessionID":"s1","messageID":"m1","type":"text","text":""}}"""))
        st.onEvent(ev("message.part.delta", """{"sessionID":"s1","messageID":"m1","partID":"p1","field":"text","delta":"Hel"}"""))
        st.onEvent(ev("message.part.delta", """{"sessionID":"s1","messageID":"m1","partID":"p1","field":"text","delta":"lo"}"""))
        // The deltas append to the empty text part: "" + "Hel" + "lo" gives "Hello".
        assertEquals("Hello", t.messages.value.texts())
        // a status cycle reports Finished once; an aborted error reports nothing, another a failure
        st.onEvent(ev("session.status", """{"sessionID":"s1","status":{"type":"busy"}}"""))
        st.onEvent(ev("session.idle", """{"sessionID":"s1"}"""))
        // The second idle must not add another Finished notice; the count of 1 below checks this.
        st.onEvent(ev("session.idle", """{"sessionID":"s1"}"""))
        st.onEvent(ev("session.error", """{"sessionID":"s1","error":{"name":"MessageAbortedError"}}"""))
        st.onEvent(ev("session.error", """{"sessionID":"s1","error":{"name":"APIError","data":{"message":"model down"}}}"""))
        // a permission takes the event's directory and leaves when replied
        st.onEvent(ev("permission.asked", """{"id":"per1","sessionID":"s1","permission":"bash","patterns":["ls"],"metadata":{"command":"ls"}}"""))
        // The same id asked twice must still leave one entry and one Permission notice.
        st.onEvent(ev("permission.asked", """{"id":"per1","sessionID":"s1","permission":"bash","patterns":["ls"]}"""))
        assertEquals("/w", st.permissions.value["per1"]?.directory)
        st.onEvent(ev("permission.replied", """{"sessionID":"s1","requestID":"per1","reply":"once"}"""))
        assertTrue(st.permissions.value.isEmpty())
        // The question carries no directory of its own, yet it must still end up with /w.
        st.onEvent(ev("question.asked", """{"id":"q1","sessionID":"s1","questions":[{"question":"A?","options":["x","y"]}]}""", dir = null))
        assertEquals("/w", st.questions.value["q1"]?.directory)
        st.onEvent(ev("question.rejected", """{"sessionID":"s1","requestID":"q1"}"""))
        assertTrue(st.questions.value.isEmpty())
        st.onEvent(ev("session.deleted", """{"info":{"id":"s1"}}"""))
        assertFalse(st.sessions.value.containsKey("s1"))
        p.idle(200)
        // One Finished from the status cycle, one Failed carrying the server's message, and one
        // notice each for the permission and the question.
        assertEquals(1, notices.count { it is Notice.Finished })
        assertEquals(listOf("model down"), notices.filterIsInstance<Notice.Failed>().map { it.message })
        assertEquals(1, notices.count { it is Notice.Permission && it.title == "Mine" })
        assertEquals(1, notices.count { it is Notice.Question })
    }

    @Test
    fun errorsCarryTheServersWordsAndKeepStateUnchanged() {
        val p = Phone().signedIn().connected()
        val api = p.app.api
        // A wrong password must give the server's 401 with its message unchanged.
        val wrong = runCatching { p.call { api.get("/global/health", config = ServerConfig(Phone.OC_URL, "opencode", "nope")) } }.exceptionOrNull() as ApiException
        assertEquals(401, wrong.code)
        assertEquals("Wrong username or password", wrong.message)
        // The socket takes a free port and closes at once, so nothing listens there and the call
        // fails with code 0 and a "Can't connect" message.
        val free = ServerSocket(0).use { it.localPort }
        val down = runCatching { p.call { api.get("/global/health", config = ServerConfig("http://127.0.0.1:$free", "opencode", "x")) } }.exceptionOrNull() as ApiException
        assertEquals(0, down.code)
        assertTrue(down.message!!, down.message!!.startsWith("Can't connect"))
        // a failed delete keeps the session; a failed permission reply keeps the prompt (in a folder the app's
        // own refresh doesn't ask about: a refresh rightly takes the server's list, which lacks this prompt)
        val s = p.call { p.app.state.createSession(Phone.OC_DIR) }
        // A fresh folder under OC_DIR keeps this prompt out of the app's own refresh.
        val away = java.io.File(Phone.OC_DIR, "away-${System.nanoTime()}").apply { mkdirs() }.path
        p.app.state.onEvent(ev("permission.asked", """{"id":"per_missing","sessionID":"${s.id}","permission":"bash"}""", away))
        assertTrue(runCatching { p.call { p.app.state.replyPermission("per_missing", "once") } }.isFailure)
        // Even after the reply fails, the prompt must stay in the map.
        assertTrue(p.app.state.permissions.value.containsKey("per_missing"))
        assertTrue(runCatching { p.call { p.app.state.deleteSession("ses_missing", Phone.OC_DIR) } }.isFailure)
        // A failed delete must leave the created session in place.
        assertTrue(p.app.state.sessions.value.containsKey(s.id))
    }

    @Test
    fun aBlankGoKeyStaysUnsetAfterARestart() {
        val p = Phone()
        p.app.store.setGoKey("   ")
        // A key of spaces only must read back as null from a new ServerStore built on the same
        // app.
        assertNull(ServerStore(p.app).goKey.value) // the store the next start builds
    }

    /** A server without /global/event: the stream falls back to /event, joins data lines, drops heartbeats. */
    @Test
    fun streamFallsBackAndReadsFrames() {
        val p = Phone().signedIn()
        // Port 0 lets the system pick a free port, and the stream's config is built from localPort
        // below.
        val server = ServerSocket(0)
        val paths = mutableListOf<String>()
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the server is closed, which ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Only the request line is read; its second word is the path.
                val path = s.getInputStream().bufferedReader().readLine().split(" ")[1]
                synchronized(paths) { paths += path }
                val out = s.getOutputStream()
                // A 404 on /global/event makes the stream try /event next.
                if (path.startsWith("/global/event")) { out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray()); s.close(); continue }
                // The body holds a heartbeat frame, a comment line and one event split over two
                // data lines; the stream must join those lines to parse the JSON, and the socket
                // stays open.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n" +
                    "data: {\"type\":\"server.heartbeat\",\"properties\":{}}\n\n" +
                    ": comment\n" +
                    "data: {\"directory\":\"/d\",\"payload\":{\"type\":\"session.idle\",\n" +
                    "data: \"properties\":{\"sessionID\":\"x\"}}}\n\n").toByteArray())
                out.flush()
            }
        }
        val got = mutableListOf<EventStream.Event>()
        p.app.scope.launch { p.app.events.events.collect { got += it } }
        // Points the saved config at this server, then restarts the stream so it connects there.
        p.app.store.save(ServerConfig("http://127.0.0.1:${server.localPort}", "opencode", "x"))
        p.app.events.restart()
        try {
            assertTrue(p.until(10000) { got.any { it.type == "session.idle" } })
            val e = got.first { it.type == "session.idle" }
            assertEquals("/d", e.directory)
            assertEquals("x", (e.props["sessionID"] as kotlinx.serialization.json.JsonPrimitive).content)
            assertTrue(got.none { it.type == "server.heartbeat" })
            // The first two paths asked for must be /global/event and then /event, in that order.
            assertEquals(listOf("/global/event", "/event"), synchronized(paths) { paths.filter { "event" in it }.take(2) })
            // After the fallback the stream must report no error.
            assertNull(p.app.events.lastError.value)
        } finally { p.app.events.stop(); server.close() }
    }
}
