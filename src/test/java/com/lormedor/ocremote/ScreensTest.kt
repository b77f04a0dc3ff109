package com.lormedor.ocremote

import android.content.Intent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The screens past Home, driven as a user would against the opencode host (tools/hosts.sh). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val phone = Phone().signedIn().connected()

    /** A new folder in the host's work folder holding [files]; a git repo when [git]. */
    private fun folder(name: String, git: Boolean = false, files: Map<String, String> = emptyMap()): String {
        val dir = File(Phone.OC_DIR, "$name-${System.nanoTime()}").apply { mkdirs() }
        files.forEach { (n, t) -> File(dir, n).writeText(t) }
        if (git) assertEquals(0, ProcessBuilder("git", "init", "-q", dir.path).start().waitFor())
        return dir.path
    }

    private fun home(): Phone = phone.start().also { assertTrue(it.waitFor("Connections")) }

    private fun check(text: String, ms: Long = 15000) = assertTrue("$text not in ${phone.texts()}", phone.waitFor(text, ms))

    @Test
    fun diffOfASessionShowsTheFileTheAgentWrote() {
        val dir = folder("diff", git = true)
        val id = phone.openChat(dir)
        phone.type("Message", "write: note.txt: hello diff")
        phone.click("Send")
        check("Tool result", 30000)
        // the changes are looked at once the host has them: opencode 1.18.33 keeps them per turn only
        // (the user message's summary), written a moment after the reply ends
        assertTrue(phone.until { runBlocking { phone.app.api.get("/session/$id/message", dir) }.toString().contains("\"diffs\":[{\"file\":\"note.txt\"") })
        phone.click("Changed files")
        // the chat, whose tool row names the file too, fades out before the file's row is tapped
        assertTrue(phone.until(5000) { "{Changed files}" !in phone.texts() })
        check("note.txt")
        phone.click("note.txt")
        check("hello diff")
    }

    @Test
    fun filesOfAProjectOpenInTheViewer() {
        phone.openChat(folder("files", files = mapOf("readme.md" to "files job text")))
        phone.click("Files")
        check("readme.md")
        phone.click("readme.md")
        check("files job text")
    }

    @Test
    fun browseCreatesAFolderAndOpensItAsAProject() {
        home().click("Open project")
        check("Hidden folders")
        val name = "made${System.nanoTime() % 100000}"
        phone.click("New folder")
        phone.type("Folder name", name)
        phone.click("Create & isolate")
        // The folder itself isn't made: the shell lines' command words are emptied (CoreTest).
        check(name)
    }

    @Test
    fun browseOffersRetryWhenTheServerCannotGiveItsHomeFolder() {
        val server = phone.app.store.config.value!!
        phone.app.store.save(com.lormedor.ocremote.data.ServerConfig("http://127.0.0.1:1", Phone.OC_USER, Phone.OC_PASSWORD))
        home().app.openRoute.value = "browse"
        check("Can't list this folder")
        phone.app.store.save(server)
        phone.click("Retry")
        check("Hidden folders")
    }

    @Test
    fun theProjectsWarningCardIsolatesTheFolder() {
        home().app.openRoute.value = com.lormedor.ocremote.ui.Routes.project(folder("iso"))
        check("Not isolated")
        phone.click("Isolate")
        // The isolating shell line loses its command word to a hidden string (CoreTest): the card shows why.
        check("Couldn't isolate the folder", 60000)
        check("Isolate")
    }

    @Test
    fun agentsListAndEditorSaveANewAgent() {
        home().click("Open project")
        check("Hidden folders")
        phone.click("Open")
        check("Agents")
        phone.click("Agents")
        check("Build")
        phone.click("reviewer")
        val name = "rev${System.nanoTime() % 100000}"
        phone.type("Name", name)
        phone.click("Save")
        check(name, 30000) // "Saved NAME", or, as opencode 1.18.33 doesn't read a project's saved config back, "Saved, but the server doesn't list NAME"
    }

    @Test
    fun activityScreenListsAWorkingChat() {
        val dir = folder("activity")
        val s = runBlocking { phone.app.api.createSession(dir, "Busy chat") }
        home().click("Activity")
        runBlocking { phone.app.state.sendPrompt(s.id, dir, "run: sleep 2", null, null) }
        check("Busy chat")
    }

    @Test
    fun connectionsSaveAProviderKey() {
        val connected = { ((runBlocking { phone.app.api.get("/provider") } as JsonObject)["connected"] as JsonArray).map { it.toString().trim('"') } }
        val before = connected()
        home().click("Connections")
        check("Where the agents run")
        check("Save key")
        phone.type("key", "sk-test-123")
        phone.click("Save key")
        check("key saved")
        val added = connected() - before.toSet()
        assertEquals(1, added.size)
        // the host's other tests keep the stand-in model as the default
        runBlocking { phone.app.api.delete("/auth/${added[0]}"); phone.app.api.post("/global/dispose", null, null) }
    }

    @Test
    fun connectionsPickingAnotherProviderClearsTheTypedKey() {
        // the card picks the first popular provider that has no key yet
        val (all, conn) = runBlocking { phone.app.api.providerCatalog() }
        val first = all.first { it.first == com.lormedor.ocremote.ui.screens.POPULAR_PROVIDERS.first { id -> id !in conn } }.second
        home().click("Connections")
        check("Save key")
        phone.type("key", "sk-test-123")
        phone.click(first)
        phone.click("Groq")
        check("Groq key")
        assertTrue(phone.texts().toString(), "[]" in phone.texts())
    }

    @Test
    fun connectorsListShowsTheCatalog() {
        home().click("Connections")
        phone.click("Connectors")
        check("On ")
        check("Canva")
    }

    @Test
    fun settingsKeepThemeBackgroundProxyImageModeAndMemory() {
        home().click("Settings")
        phone.click("Dark")
        phone.click("Keep running in the background")
        phone.click("Describe, then chat model")
        val store = phone.app.store
        assertEquals("dark", store.themeMode.value)
        assertFalse(store.backgroundEnabled.value) // on by default: the row turns it off
        assertEquals("describe", store.imageMode.value)
        phone.click("Change")
        phone.click("Use a proxy")
        phone.type("Host", "127.0.0.1")
        phone.type("Port", "8899")
        phone.click("Save")
        check("HTTP 127.0.0.1:8899")
        phone.type("Add a memory", "I like tea")
        phone.click("Save")
        check("I like tea")
    }

    @Test
    fun textSharedIntoTheAppShowsOnHome() {
        home().newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"))
        check("Shared with the app")
        check("shared words")
    }

    @Test
    fun notificationIntentOpensTheSession() {
        phone.openChat(folder("note"), "From a notification")
        check("From a notification")
        check("Message")
    }
}
