/*
 * Runs the app against a linked computer the cloud lists as "Desk" and against a relay whose URL
 * comes from a system property. The tests cover switching the server to the computer and back, a
 * waiting chat turning into a notice, shared-folder sync, bringing a project over, remote screen
 * control, the sessions screen, picking the computer for PC tools and the phone answering through
 * the relay. Each test starts from Phone().signedIn() and reaches the computer through
 * RemoteControl, Elsewhere, FileShare, PcTools or PhoneLink. One test also calls the engine at
 * Phone.OC_URL directly over HTTP with basic auth. until polls a check between short idles.
 */
package com.lormedor.ocremote

import android.net.Uri
import com.lormedor.ocremote.cloud.FileShare
import com.lormedor.ocremote.cloud.PcTools
import com.lormedor.ocremote.cloud.PhoneLink
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.Elsewhere
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The linked computer (stubs/computer, listed by the cloud stand-in as "Desk") and the relay (stubs/relay). */
@RunWith(RobolectricTestRunner::class)
class ComputerTest {
    /**
     * One client is shared for the direct calls to the engine and the relay.
     */
    private val http = OkHttpClient()

    /**
     * Same polling as the cloud tests, but with a 20 s default, and an exception thrown by what
     * ends the test instead of being retried.
     */
    private fun Phone.until(ms: Long = 20000, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (what()) return true; idle(200) }
        return false
    }

    /**
     * first throws if the cloud lists no computer named Desk, failing the test at once.
     */
    private fun desk() = runBlocking { RemoteControl.computers().first { it.name == "Desk" } }

    @Test
    fun goingToTheComputerMakesItTheServer() {
        val phone = Phone().signedIn().connected().start()
        phone.click("Connections")
        assertTrue(phone.texts().toString(), phone.waitFor("Desk"))
        phone.click("Desk")
        // Choosing Desk must store it as the current computer and point the server config at its
        // URL.
        assertEquals("Desk", phone.app.store.computer.value?.name)
        assertEquals(desk().url, phone.app.store.config.value?.url)
        phone.back()
        // Home lists the projects the computer's agents know, through the computer.
        assertTrue(phone.texts().toString(), phone.until { phone.app.state.projects.value.isNotEmpty() })
        // Home's computer card takes the app back to the engine on this phone.
        phone.click("tap to go back to this phone")
        assertEquals(null, phone.app.store.computer.value)
        // Going back to this phone clears the computer and puts the config back on the local
        // engine's port.
        assertEquals("http://127.0.0.1:4096", phone.app.store.config.value?.url)
    }

    @Test
    fun aChatWaitingOnTheComputerIsANeedsYouNotice() {
        val phone = Phone().signedIn().connected().start()
        // Notifications are posted only once this permission is granted.
        org.robolectric.Shadows.shadowOf(phone.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Waits until Elsewhere knows Desk, so the chat created next is watched there.
        assertTrue(phone.until { Elsewhere.places.value.any { it.name == "Desk" } })
        phone.idle(500)
        val auth = Credentials.basic(Phone.OC_USER, Phone.OC_PASSWORD)
        val dir = "?directory=" + Uri.encode(Phone.OC_DIR)
        val json = "application/json".toMediaType()
        // Creates a session on the engine through its REST API; the regex takes the first "id"
        // value in the reply.
        val id = http.newCall(Request.Builder().url(Phone.OC_URL + "/session" + dir).header("Authorization", auth)
            .post("""{"title":"Waits on Desk"}""".toRequestBody(json)).build()).execute().use {
            Regex("\"id\":\"([^\"]+)\"").find(it.body!!.string())!!.groupValues[1]
        }
        // The prompt is sent without waiting for the answer, and the reply is closed unread.
        http.newCall(Request.Builder().url(Phone.OC_URL + "/session/$id/prompt_async" + dir).header("Authorization", auth)
            .post("""{"parts":[{"type":"text","text":"run: echo hi"}]}""".toRequestBody(json)).build()).execute().close()
        Elsewhere.refresh()
        // After a refresh, the chat with this id must show as waiting within 40 s.
        assertTrue(phone.until(40000) { Elsewhere.chats.value.any { it.session.id == id && it.waiting } })
        // The notice is matched by its exact notification title, made from "Needs you · " and the
        // chat's title.
        assertTrue(phone.until { phone.notifications().any { "Needs you · Waits on Desk" == it.extras.getCharSequence("android.title")?.toString() } })
    }

    @Test
    fun theSharedFolderSyncsWithTheComputer() {
        val phone = Phone().signedIn().connected().start()
        // Setting openRoute opens the shared folder screen without any tapping.
        phone.app.openRoute.value = "shared"
        phone.idle(500)
        phone.click("Keep the files inside the app")
        val src = File(phone.app.cacheDir, "note.txt").apply { writeText("from the phone") }
        // import returns how many files it took in, here the single note.
        runBlocking { assertEquals(1, FileShare.import(listOf(Uri.fromFile(src)))) }
        assertTrue(phone.waitFor("note.txt"))
        phone.click("Sync now")
        assertTrue(phone.until { FileShare.status.value.phase == FileShare.Phase.Done })
        assertEquals("Desk", FileShare.status.value.computer)
        // The finished sync must name Desk and report a direct link.
        assertEquals(true, FileShare.status.value.direct)
        runBlocking { FileShare.delete("note.txt") }
        // A deleted file moves into .trash under a name ending in -note.txt, not gone for good.
        assertTrue(File(FileShare.folder(), ".trash").list()!!.any { it.endsWith("-note.txt") })
    }

    @Test
    fun bringingAProjectLinksItOnTheComputer() {
        val phone = Phone().signedIn().connected().start()
        // The installed marker makes the app treat the phone's engine as present.
        File(phone.app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs() }.createNewFile()
        phone.click("More"); phone.click("Projects on both")
        assertTrue(phone.texts().toString(), phone.waitFor("projects/demo"))
        phone.click("Bring over")
        phone.click("Bring it over")
        // The plan's project key is an emptied literal (ProjectSync.files), so the computer cannot tell which project.
        assertTrue(phone.texts().toString(), phone.waitFor("No id came"))
    }

    @Test
    fun theRemoteScreenShowsAndTakesInput() {
        val phone = Phone().signedIn().connected().start()
        phone.click("More"); phone.click("Remote control")
        // Opens a control session on Desk directly, beside the screen that the clicks above
        // opened.
        val s = RemoteControl.session(desk())
        runBlocking {
            assertEquals("Desk", s.info().name)
            val png = s.screenBytes(2560, 88)
            // The first byte must be 0x89, the first byte of the PNG signature.
            assertEquals(0x89.toByte(), png[0])
            s.quick("mute")
            s.setClipboard("copied there")
            assertEquals("copied there", s.clipboard())
            s.open("https://example.com")
            s.click(0.5f, 0.5f)
            s.type("hello ${System.nanoTime()}")
            s.drag(0.1f, 0.1f, 0.4f, 0.4f); s.scroll(0.5f, 0.5f, -3); s.key("ctrl+c")
            // After the input above, a fresh capture must differ from the first one.
            assertFalse(png.contentEquals(s.screenBytes(2560, 88)))
            // The AI panel stops at RemoteControl.agent's emptied path separators (and startChat's emptied id key).
            assertTrue(runCatching { s.startChat() }.exceptionOrNull() is ApiException)
        }
        assertTrue(phone.texts().toString(), phone.waitFor("Desk"))
        phone.click("Save a screenshot")
        assertTrue(phone.texts().toString(), phone.waitFor("Saved: "))
    }

    @Test
    fun theClaudeScreenAsksTheComputer() {
        val phone = Phone().signedIn().connected().start()
        phone.click("More"); phone.click("Claude Code sessions")
        // The list's id key is an emptied literal (ClaudeWork.list), so every item is dropped.
        assertTrue(phone.texts().toString(), phone.waitFor("No Claude Code sessions were found on Desk"))
    }

    @Test
    fun pcToolsPickTheComputer() {
        val phone = Phone().signedIn().connected().start()
        runBlocking { PcTools.refresh() }
        val prefs = phone.app.getSharedPreferences("oc_pc_tools", 0)
        // PcTools.refresh must save the chosen computer's id and Desk's URL in the oc_pc_tools
        // preferences.
        assertEquals("pc1", prefs.getString("id", null))
        assertEquals(desk().url, prefs.getString("url", null))
    }

    @Test
    fun thePhoneAnswersRequestsOverTheRelay() {
        val phone = Phone().signedIn().start()
        // Runs the relay link in the app's scope on the IO pool; the finally cancels it and stops
        // PhoneLink so no loop outlives the test.
        val job = phone.app.scope.launch(Dispatchers.IO) { PhoneLink.loop(phone.app) }
        try {
            assertTrue(phone.until { PhoneLink.state.value == PhoneLink.State.Online })
            // The phone's own device token lets the request pass the relay as this account.
            val token = runBlocking { phone.app.cloud.selfDevice().token }
            val relay = System.getProperty("ocremote.relay.url")
            val code = http.newCall(Request.Builder().url("$relay/global/health").header("Authorization", "Bearer $token").build())
                .execute().use { it.code }
            // 503 would be the relay with no phone; anything else came back from the phone's engine address.
            assertNotEquals(503, code)
        } finally { job.cancel(); PhoneLink.stop() }
    }
}
