package com.lormedor.ocremote

import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.HiddenProjects
import com.lormedor.ocremote.data.Pins
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** Home's list actions and a chat's docks, sheets and menu, driven through the UI against the opencode host. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    private val phone = Phone().signedIn().connected()
    private val st get() = phone.app.state
    private fun check(text: String, ms: Long = 15000) = assertTrue("$text not in ${phone.texts()}", phone.waitFor(text, ms))
    private fun folder(name: String) = File(Phone.OC_DIR, "$name-${System.nanoTime()}").apply { mkdirs() }

    /** Opens a new chat in [dir] as a notification would; its id. */
    private fun open(dir: File, title: String? = null): String {
        val id = phone.openChat(dir.path, title)
        check("Message")
        settle()
        return id
    }

    /** Waits for the stream's connect and the refresh it starts, whose session lists, fetched before a
     *  rename or delete, would land after it; Home leaves the screen meanwhile. */
    private fun settle() {
        assertTrue(phone.until { phone.app.events.state.value == EventStream.State.Live })
        phone.idle(1500)
    }

    @Test
    fun pullToRefreshShowsANewProjectAndHideRemovesIt() {
        phone.start()
        check(Phone.OC_DIR)
        settle()
        // two git repos with a commit in one new folder become a group once the server is asked about them
        val parent = Files.createTempDirectory("pulled").toFile()
        val repos = listOf("one", "two").map { File(parent, "$it-${parent.name}") }
        val dir = repos[0]
        for (d in repos) {
            val git = listOf("git", "-C", d.path, "-c", "user.email=t@t", "-c", "user.name=t")
            assertEquals(0, ProcessBuilder("git", "init", "-q", d.path).start().waitFor())
            assertEquals(0, ProcessBuilder(git + listOf("commit", "-q", "--allow-empty", "-m", d.name)).start().waitFor())
            runBlocking { phone.app.api.get("/path", d.path) }
        }
        phone.idle(500)
        assertFalse(phone.texts().any { it.contains(parent.name) })
        phone.pull()
        phone.click(parent.name)
        phone.click(dir.name, long = true)
        phone.click("Hide")
        assertTrue(phone.until(5000) { phone.texts().none { it.contains(dir.name) } })
        assertTrue(HiddenProjects.hidden(dir.path, 0))
    }

    @Test
    fun longPressPinsAChat() {
        val title = "Pin me ${System.nanoTime() % 100000}"
        val s = runBlocking { phone.app.api.createSession(Phone.OC_DIR, title) }
        phone.start()
        phone.click(title, long = true)
        phone.click("Pin")
        assertTrue(phone.until(5000) { s.id in Pins.ids.value })
    }

    @Test
    fun questionDockSendsTheChosenAnswer() {
        open(folder("ask"))
        phone.type("Message", "ask: Tea or coffee? Tea / Coffee")
        phone.click("Send")
        check("Tea or coffee?", 30000)
        phone.click("Coffee")
        phone.click("Send")
        check("Tool result", 30000)
        assertTrue(st.questions.value.isEmpty())
    }

    @Test
    fun permissionDockDenyKeepsTheCommandFromRunning() {
        val dir = folder("deny")
        val id = open(dir)
        phone.type("Message", "run: touch denied.txt")
        phone.click("Send")
        check("Run a shell command", 30000)
        phone.click("Deny")
        assertTrue(phone.until(15000) { st.permissions.value.isEmpty() && st.statuses.value[id] == "idle" })
        assertFalse(File(dir, "denied.txt").exists())
    }

    @Test
    fun modelAndAgentSheetsChooseWhatTheNextPromptUses() {
        val id = open(folder("sheets"))
        check("Echo Two") // the model pill (the host's default), once the folder's models are loaded
        phone.click("Echo Two")
        phone.click("Echo")
        phone.click("Build")
        phone.click("Plan")
        phone.type("Message", "hi sheets")
        phone.click("Send")
        check("Echo: hi sheets", 30000)
        val sent = st.thread(id).messages.value.first { it.info.isUser }.info
        assertEquals("echo", sent.model?.modelId)
        assertEquals("plan", sent.agent)
    }

    @Test
    fun stopAbortsARunningReply() {
        val id = open(folder("stop"))
        phone.type("Message", "run: sleep 40")
        phone.click("Send")
        check("Run a shell command", 30000)
        phone.click("Allow")
        phone.idle(1500)
        assertEquals("busy", st.statuses.value[id])
        phone.click("Stop")
        assertTrue(phone.until(15000) { st.statuses.value[id] == "idle" })
    }

    @Test
    fun renameAndDeleteAChat() {
        val dir = folder("rename")
        val id = open(dir, "Old name")
        phone.click("Old name")
        phone.type("Old name", "New name")
        phone.click("Rename")
        assertTrue(phone.until(10000) { runBlocking { phone.app.api.session(id, dir.path) }.title == "New name" })
        check("New name")
        phone.click("More")
        phone.click("Delete")
        check("Delete chat?")
        // the menu's own Delete stays on screen while the menu closes, as the dialog opens
        assertTrue(phone.until(5000) { "Duplicate" !in phone.texts() })
        phone.click("Delete")
        assertTrue(phone.until(10000) { id !in st.sessions.value })
        assertTrue(runCatching { runBlocking { phone.app.api.session(id, dir.path) } }.isFailure)
    }

    @Test
    fun theChatMenuTakesAChatOutOfMemoryRecallAndBack() {
        val id = open(folder("memory"))
        phone.click("More")
        phone.click("Remove from memory recall")
        assertTrue(phone.until(10000) { id in Memory.state.value.off })
        phone.click("More")
        phone.click("Add to memory recall")
        assertTrue(phone.until(10000) { id !in Memory.state.value.off })
    }

    @Test
    fun launchSheetStartsOneChatPerAgent() {
        phone.start()
        // the project row, by its path: a recent chat shows the project's name too
        check(Phone.OC_DIR)
        phone.click(Phone.OC_DIR)
        phone.click("New chat")
        val task = "launch ${System.nanoTime() % 100000}"
        phone.type("Task", task)
        phone.click("plan")
        phone.click("Launch 2 agents in parallel")
        // two chats answer the task
        assertTrue(phone.until(30000) { st.sessions.value.keys.count { st.thread(it).messages.value.texts().contains("Echo: $task") } == 2 })
    }
}
