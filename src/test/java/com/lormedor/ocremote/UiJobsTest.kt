package com.lormedor.ocremote

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.lormedor.ocremote.data.Pins
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Home's pin and a chat's docks, stop and launch sheet, driven through the UI against the opencode host. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    private val phone = Phone().signedIn().connected()
    private val st get() = phone.app.state
    private fun check(text: String, ms: Long = 15000) = assertTrue("$text not in ${phone.texts()}", phone.waitFor(text, ms))
    private fun folder(name: String) = File(Phone.OC_DIR, "$name-${System.nanoTime()}").apply { mkdirs() }

    /** Opens a new chat in [dir] as a notification would; its id. */
    private fun open(dir: File, title: String? = null): String {
        val s = runBlocking { phone.app.api.createSession(dir.path, title) }
        phone.start(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("sessionId", s.id).putExtra("directory", dir.path))
        check("Message")
        return s.id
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
    fun launchSheetStartsOneChatPerAgent() {
        phone.start()
        phone.click(File(Phone.OC_DIR).name)
        phone.click("New chat")
        val task = "launch ${System.nanoTime() % 100000}"
        phone.type("Task", task)
        phone.click("plan")
        phone.click("Launch 2 agents in parallel")
        // two chats answer the task
        assertTrue(phone.until(30000) { st.sessions.value.keys.count { st.thread(it).messages.value.texts().contains("Echo: $task") } == 2 })
    }
}
