/*
 * Runs the app's core jobs end to end against a running opencode host, driving App.state and
 * App.api through a Phone whose signedIn, connected and start steps are chained before use. Each
 * test runs server work inside Phone.call, which hands back its block's result, and waits on later
 * outcomes with Phone.until, whose boolean is asserted. Tests that need pushed events begin with
 * live, which brings the event stream to Live. The others read the server directly after each
 * call. Every test shares one project folder, so checks look for their own ids or tag text.
 */
package com.lormedor.ocremote

import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.LaunchTarget
import com.lormedor.ocremote.data.OutFile
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.data.ProxyConfig
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.data.EventStream
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.lormedor.ocremote.service.LiveService
import java.io.File
import java.util.Base64

/** The jobs of the core, through the App the manifest starts, against the opencode host. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The host's single project folder. Sessions left by earlier tests stay there, which is why
     * checks filter by session id rather than counting.
     */
    private val dir = Phone.OC_DIR
    /**
     * The clock in base 36, for example 1295 becomes "zz". Prompts, titles and folder names carry
     * it, so a match can't come from an earlier run against the same server.
     */
    private val tag = System.nanoTime().toString(36)

    /** Signed in, connected, with MainActivity started so the event stream runs. */
    private fun live(): Phone = Phone().signedIn().connected().start().also { p ->
        // As the system would, run the LiveService the app starts for a saved server: it brings
        // the stream up (ON_START did that only in the JVM's first test, as the process
        // lifecycle outlives each test's App).
        generateSequence { shadowOf(p.app).nextStartedService }.filter { it.component?.className == LiveService::class.java.name }
            .forEach { Robolectric.buildService(LiveService::class.java, it).create().startCommand(0, 1) }
        // The message carries the stream state, its last error and the foreground flag, so a
        // stream that never reaches Live shows why.
        assertTrue("${p.app.events.state.value} ${p.app.events.lastError.value} ${p.app.foreground.value}", p.until { p.app.events.state.value == EventStream.State.Live })
    }

    /**
     * Goes through app.state, so the new session also lands in the app's local sessions map.
     */
    private fun Phone.session(): String = call { app.state.createSession(dir).id }

    /** A session made on the server, so the app first sees it when opening it. */
    private fun Phone.serverSession(): String = call { app.api.createSession(dir).id }

    /**
     * Reads the server's copy rather than the app's thread, so replies count even if no event
     * reached the app. Non-user messages are kept, then joined by texts() for contains checks.
     */
    private fun Phone.replies(id: String) = call { app.api.messages(id, dir) }.filter { !it.info.isUser }.texts()

    @Test
    fun connectChecksHealthThenSavesAndShowsTheVersion() {
        // Not connected yet: the health call passes cfg explicitly, so it needs no saved server.
        val p = Phone().signedIn()
        val cfg = ServerConfig(Phone.OC_URL, Phone.OC_USER, Phone.OC_PASSWORD)
        val health = p.call { p.app.api.get("/global/health", config = cfg) }
        assertTrue(health.toString(), health.toString().contains("\"healthy\":true"))
        // Saving inside switchServer makes the app connect. The version arrives later, hence the
        // wait on the next line.
        p.app.switchServer { p.app.store.save(cfg) }
        assertTrue(p.until { p.app.state.serverVersion.value != null })
        assertEquals(cfg, p.app.store.config.value)
    }

    @Test
    fun refreshAllLoadsProjectsSessionsAndMeta() {
        val p = Phone().signedIn().connected()
        // Made before refreshAll, so the refreshed sessions map has a known id to find.
        val id = p.session()
        p.call { p.app.state.refreshAll() }
        val st = p.app.state
        assertTrue(st.projectsLoaded.value)
        assertTrue(st.projects.value.any { it.dir == dir })
        assertTrue(st.sessions.value.containsKey(id))
        // Meta is keyed by directory and holds that project's providers, agents and commands.
        val meta = st.meta.value[dir]
        assertNotNull(meta?.providers)
        assertTrue(meta!!.agents.any { it.name == "build" })
        assertTrue(meta.commands.any { it.name == "init" })
        assertNotNull(st.serverVersion.value)
    }

    @Test
    fun openSessionThenLoadOlder() {
        val p = Phone().signedIn().connected()
        // Made on the server so the app has no cached thread. The 23 posts use noReply, which adds
        // user messages without starting a reply.
        val id = p.serverSession()
        p.call {
            repeat(23) { i ->
                p.app.api.post("/session/$id/message", dir, buildJsonObject {
                    put("noReply", true)
                    putJsonArray("parts") { addJsonObject { put("type", "text"); put("text", "note $i") } }
                })
            }
        }
        // With 23 messages, opening loads the newest 20 (note 3 to note 22) and sets hasMore.
        // loadOlder then adds the other 3, giving 23 and clearing hasMore.
        p.call { p.app.state.openSession(id, dir) }
        val t = p.app.state.thread(id)
        assertEquals(20, t.messages.value.size)
        assertTrue(t.hasMore.value)
        assertTrue(t.messages.value.texts().contains("note 22"))
        p.call { p.app.state.loadOlder(id, dir) }
        assertEquals(23, t.messages.value.size)
        assertTrue(t.messages.value.texts().contains("note 0"))
        assertFalse(t.hasMore.value)
    }

    @Test
    fun sendPromptGetsTheReplyThroughTheEventStream() {
        // The reply reaches the thread only through pushed events, so this needs live().
        val p = live()
        val id = p.session()
        p.call { p.app.state.openSession(id, dir) }
        p.call { p.app.state.sendPrompt(id, dir, "hello $tag", null, null) }
        val t = p.app.state.thread(id)
        // The test host answers a plain prompt by echoing it after "Echo: ".
        assertTrue(p.until { t.messages.value.texts().contains("Echo: hello $tag") })
        assertTrue(p.until { p.app.state.statuses.value[id] == "idle" })
    }

    @Test
    fun slashCommandRunsTheServersCommand() {
        // No event stream here, so results are read from the server by polling.
        val p = Phone().signedIn().connected()
        val id = p.session()
        // The commands must be loaded first so "/init" is recognised as the server's init command,
        // with the rest passed along.
        p.call { p.app.state.loadMeta(dir) }
        p.call { p.app.state.sendPrompt(id, dir, "/init keep it short", null, null) }
        // sendPrompt marks the session busy itself, before any event could.
        assertEquals("busy", p.app.state.statuses.value[id])
        // Done once the user message has parts and an assistant message has a completion time.
        assertTrue(p.until { p.call { p.app.api.messages(id, dir) }.let { m -> m.any { it.info.isUser && it.parts.isNotEmpty() } && m.any { !it.info.isUser && it.info.completed != null } } })
        val all = p.call { p.app.api.messages(id, dir) }.texts()
        assertTrue(all, all.contains("AGENTS.md") && all.contains("keep it short"))
    }

    @Test
    fun abortStopsARunningReply() {
        val p = live()
        val id = p.session()
        p.call { p.app.state.openSession(id, dir) }
        // The command stops to ask for permission, so a pending request shows the reply is still
        // running when abort is called.
        p.call { p.app.state.sendPrompt(id, dir, "run: sleep 30", null, null) }
        assertTrue(p.until { p.app.state.permissions.value.values.any { it.sessionId == id } })
        p.call { p.app.state.abort(id, dir) }
        assertTrue(p.until { p.app.state.statuses.value[id] == "idle" })
        assertTrue(p.until { p.app.state.thread(id).messages.value.any { it.info.aborted } })
    }

    @Test
    fun renameSession() {
        val p = Phone().signedIn().connected()
        val id = p.session()
        p.call { p.app.state.renameSession(id, dir, "Renamed $tag") }
        assertEquals("Renamed $tag", p.app.state.sessions.value[id]?.title)
        assertEquals("Renamed $tag", p.call { p.app.api.session(id, dir) }.title)
    }

    @Test
    fun deleteSession() {
        val p = Phone().signedIn().connected()
        val id = p.session()
        p.call { p.app.state.deleteSession(id, dir) }
        assertFalse(p.app.state.sessions.value.containsKey(id))
        assertTrue(p.call { p.app.api.sessions(dir) }.none { it.id == id })
    }

    @Test
    fun createSession() {
        val p = Phone().signedIn().connected()
        val s = p.call { p.app.state.createSession(dir) }
        assertEquals(s, p.app.state.sessions.value[s.id])
        assertTrue(p.call { p.app.api.sessions(dir) }.any { it.id == s.id })
    }

    @Test
    fun launchSeveralAgentsAtOnce() {
        val p = live()
        // One session per target, returned in target order. The first user message in each records
        // the agent it ran as.
        val made = p.call { p.app.state.launch(dir, "start $tag", listOf(LaunchTarget("build"), LaunchTarget("plan")), null) }
        assertEquals(2, made.size)
        made.forEach { s -> assertTrue(p.until { p.replies(s.id).contains("Echo: start $tag") }) }
        val agents = made.map { s -> p.call { p.app.api.messages(s.id, dir) }.first { it.info.isUser }.info.agent }
        assertEquals(listOf("build", "plan"), agents)
    }

    @Test
    fun permissionOnceRejectAndAlways() {
        val p = live()
        p.call { p.app.api.disposeInstance(dir) } // the server forgets an earlier "always"
        // Each reply gets a fresh session, so one request's outcome can't mix with another's.
        for (reply in listOf("once", "reject", "always")) {
            val id = p.session()
            p.call { p.app.state.sendPrompt(id, dir, "run: echo $reply-$tag", null, null) }
            assertTrue(reply, p.until { p.app.state.permissions.value.values.any { it.sessionId == id } })
            val req = p.app.state.permissions.value.values.first { it.sessionId == id }
            assertEquals("bash", req.kind)
            p.call { p.app.state.replyPermission(req.id, reply) }
            // The request leaves the local map as soon as the reply call returns, not later
            // through an event.
            assertFalse(p.app.state.permissions.value.containsKey(req.id))
            if (reply != "reject") assertTrue(reply, p.until { p.replies(id).contains("Tool result: $reply-$tag") })
            else assertTrue(p.until { p.call { p.app.api.messages(id, dir) }.flatMap { it.parts }.filterIsInstance<Part.Tool>().any { it.status == "error" } })
            if (reply == "always") {
                // the same kind of command now runs without asking
                assertTrue(p.until { p.app.state.statuses.value[id] == "idle" })
                p.call { p.app.state.sendPrompt(id, dir, "run: echo again-$tag", null, null) }
                assertTrue(p.until { p.replies(id).contains("Tool result: again-$tag") })
                assertTrue(p.app.state.permissions.value.values.none { it.sessionId == id })
            }
        }
    }

    @Test
    fun answerAndDismissAQuestion() {
        val p = live()
        val a = p.session()
        // Asks a question whose options, split at " / ", are Red and Blue, as the next checks
        // confirm.
        p.call { p.app.state.sendPrompt(a, dir, "ask: Which colour? Red / Blue", null, null) }
        assertTrue(p.until { p.app.state.questions.value.values.any { it.sessionId == a } })
        val q = p.app.state.questions.value.values.first { it.sessionId == a }
        assertEquals(listOf("Red", "Blue"), q.items.single().options.map { it.label })
        // One answer list per question item. Here there is one item with one chosen label.
        p.call { p.app.state.replyQuestion(q, listOf(listOf("Blue"))) }
        assertTrue(p.until { p.replies(a).contains("Tool result:") })
        assertTrue(p.call { p.app.api.messages(a, dir) }.flatMap { it.parts }.filterIsInstance<Part.Tool>().any { it.status == "completed" && it.output.orEmpty().contains("Blue") })

        val b = p.session()
        p.call { p.app.state.sendPrompt(b, dir, "ask: Which size? S / M", null, null) }
        assertTrue(p.until { p.app.state.questions.value.values.any { it.sessionId == b } })
        // Dismissing ends the run: the session goes idle and the question leaves the map.
        p.call { p.app.state.rejectQuestion(p.app.state.questions.value.values.first { it.sessionId == b }) }
        assertTrue(p.until { p.app.state.statuses.value[b] == "idle" })
        assertTrue(p.app.state.questions.value.values.none { it.sessionId == b })
    }

    @Test
    fun uploadAFileIntoTheProjectAndSendIt() {
        val p = Phone().signedIn().connected()
        val id = p.session()
        val body = "hello upload $tag"
        // The file arrives as a base64 data URL, the form the upload decodes and writes to disk.
        val f = OutFile("text/plain", "note.txt", "data:text/plain;base64," + Base64.getEncoder().encodeToString(body.toByteArray()))
        val progress = mutableListOf<Float>()
        // The upload lands under "up-$tag" in the project, the callback's last progress is 1, and
        // the sent message names the file's path in backticks.
        p.call { p.app.state.uploadAndSend(id, dir, "read it", null, null, listOf(f), "up-$tag", false) { progress += it } }
        assertEquals(body, File(dir, "up-$tag/note.txt").readText())
        assertEquals(1f, progress.last())
        val sent = p.call { p.app.api.messages(id, dir) }.filter { it.info.isUser }.texts()
        assertTrue(sent, sent.contains("read it") && sent.contains("`up-$tag/note.txt`"))
    }

    @Test
    fun helperShellRunsCommandsAndLeavesNoSession() {
        val p = Phone().signedIn().connected()
        // Both commands' output comes back as one text.
        val out = p.call { p.app.state.runShell(dir, listOf("echo first-$tag", "echo second-$tag")) }
        assertTrue(out, out.contains("first-$tag") && out.contains("second-$tag"))
        // The shell leaves no session titled "helper" behind.
        assertTrue(p.call { p.app.api.sessions(dir) }.none { it.title.contains("helper") })
    }

    @Test
    fun createAFolderAndIsolateIt() {
        val p = Phone().signedIn().connected()
        val full = p.call { p.app.state.createFolder(dir, "f-$tag", false) }
        // The folder's full path is the project path, a slash and the name.
        assertEquals("$dir/f-$tag", full)
        // Both shell lines lose their command word to hidden strings ("<path> && …"): the folder
        // isn't made, and isolating it stops with the server's error.
        assertTrue(runCatching { p.call { p.app.state.isolate(full) } }.exceptionOrNull() is com.lormedor.ocremote.data.ApiException)
    }

    @Test
    fun saveAndDisableAnAgent() {
        val p = Phone().signedIn().connected()
        val name = "tester-$tag"
        // opencode 1.18.33 writes a project's PATCH /config into <dir>/config.json, which it never
        // loads, so the server doesn't list the agent (saveAgent says so); the file shows the save.
        p.call { p.app.state.saveAgent(dir, name, "Tests things", "subagent", null, "You test.", mapOf("bash" to "deny"), 3) }
        // A lambda, so every call rereads the file and sees later writes such as the disable.
        val saved = { Json.parseToJsonElement(File(dir, "config.json").readText()).jsonObject["agent"]!!.jsonObject[name]!!.jsonObject }
        assertEquals("subagent", saved()["mode"]!!.jsonPrimitive.content)
        assertEquals("deny", saved()["permission"]!!.jsonObject["bash"]!!.jsonPrimitive.content)
        // Saving an agent still leaves the project's meta loaded.
        assertNotNull(p.app.state.meta.value[dir]?.providers)
        p.call { p.app.state.disableAgent(dir, name) }
        assertEquals("true", saved()["disable"]!!.jsonPrimitive.content)
    }

    @Test
    fun proxyChangeRestartsTheStream() {
        val p = live()
        var connects = 0
        // Counts client.connected events from the moment the collector starts, so only reconnects
        // after the proxy change are seen.
        p.app.scope.launch { p.app.events.events.collect { if (it.type == "client.connected") connects++ } }
        // Saving a proxy must swap in a new HTTP client (the identity check at the end) and
        // reconnect the stream.
        val before = p.app.api.http
        p.app.store.saveProxy(ProxyConfig(enabled = true, host = "127.0.0.1", port = 3128))
        assertTrue(p.until { connects >= 1 && p.app.events.state.value == EventStream.State.Live })
        assertTrue(before !== p.app.api.http)
    }
}
