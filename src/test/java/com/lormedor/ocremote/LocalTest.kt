package com.lormedor.ocremote

import android.content.Intent
import com.lormedor.ocremote.agents.CommandCode
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.local.LocalServerService.State
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Paths

/** The phone's own engine: the Local screen, LocalServerService and Command Code. */
@RunWith(RobolectricTestRunner::class)
class LocalTest {
    private val state get() = LocalServerService.state.value

    /** A signed-in new user in phone mode, on the Local screen, the engine's service stopped. */
    private fun setUp(): Phone = Phone().signedIn().start().also {
        assertTrue(it.waitFor("Set up this phone"))
        LocalServerService.stop(it.app)
    }

    /** What an install leaves in the phone's Ubuntu. */
    private fun Phone.installed() = File(app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs(); writeText("") }

    @Test
    fun phoneModeWithNoEngineShowsTheStateTheRuntimeComputes() {
        val phone = setUp()
        // LocalRuntime's architecture check has emptied literals: here it finds no supported CPU.
        assertEquals(LocalRuntime.Status.Unsupported, phone.app.local.status.value)
        assertTrue(phone.waitFor("Not supported on this phone"))
        assertTrue(phone.waitFor("OpenCode needs a 64-bit phone"))
        assertFalse(phone.texts().contains("Install"))
    }

    @Test
    fun installWritesTheDnsOverTheUnpackedUbuntusLinkedResolvConf() {
        val rootfs = App.instance.local.rootfs
        // An unpacked Ubuntu base: its resolv.conf links into /run, which is empty until it boots.
        File(rootfs, "bin").mkdirs()
        File(rootfs, "usr/bin/bash").apply { parentFile!!.mkdirs(); writeText("") }
        File(rootfs, "etc").mkdirs()
        Files.createSymbolicLink(File(rootfs, "etc/resolv.conf").toPath(), Paths.get("../run/systemd/resolve/stub-resolv.conf"))
        // Stands in for a phone whose CPU the (emptied) architecture check accepts.
        ShadowBuild.setSupported64BitAbis(arrayOf(""))
        val runtime = LocalRuntime(App.instance)
        runBlocking { runtime.install() }
        // (setup itself then stops at its script's emptied file name)
        assertEquals("nameserver 8.8.8.8\nnameserver 1.1.1.1\n", File(rootfs, "etc/resolv.conf").readText())
    }

    @Test
    fun serverThatCannotRunCrashesWithItsErrorThenRestartsAndStops() {
        val phone = setUp()
        phone.installed()
        LocalServerService.start(phone.app)
        assertEquals(State.Starting, state)
        assertTrue(phone.until { state == State.Crashed })
        // It wrote the engine's start script and ran it under PRoot, which this machine lacks.
        assertTrue(File(phone.app.local.rootfs, "root/.ocr-start.sh").readText().contains("opencode serve"))
        val error = LocalServerService.lastError.value!!
        assertTrue(error, error.contains("libproot.so"))
        assertTrue(phone.waitFor(error))
        val down = LocalServerService.lastDown.value!!
        assertEquals(error, down.message)

        LocalServerService.restart(phone.app)
        assertEquals(State.Starting, state)
        assertTrue(phone.until { state == State.Crashed && LocalServerService.lastDown.value !== down })

        LocalServerService.stop(phone.app)
        phone.idle(300)
        assertEquals(State.Stopped, state)
        assertFalse(phone.texts().contains(error))
    }

    @Test
    fun removingTheEngineTakesTheAppBackToTheServerItUsedBefore() {
        val phone = setUp()
        phone.installed()
        val before = ServerConfig("http://127.0.0.2:4096", "opencode", "pw")   // this machine, not the phone
        phone.app.store.setRemoteBackup(before)
        phone.app.store.useLocal()
        phone.app.local.status.value = LocalRuntime.Status.Ready
        assertTrue(phone.waitFor("Remove from this phone"))
        phone.click("Remove")
        phone.click("Remove")
        assertTrue(phone.until { phone.app.store.config.value?.url == before.url })
        assertFalse(phone.app.local.installed)
    }

    @Test
    fun theChatsCutOffLineNamesTheEnginesError() {
        // The opencode host answers on 127.0.0.1, which the app takes for this phone's engine.
        val phone = Phone().signedIn().connected()
        val dir = Phone.OC_DIR
        val id = runBlocking { phone.app.api.createSession(dir).id }
        runBlocking { phone.app.api.shell(id, dir, "build", "echo cut") }
        // The step as an engine that died during it leaves it: still running.
        val msgs = runBlocking { phone.app.api.get("/session/$id/message", dir) } as JsonArray
        val part = msgs.flatMap { (it as JsonObject)["parts"] as JsonArray }.map { it as JsonObject }
            .first { it["type"]?.jsonPrimitive?.content == "tool" }
        val running = JsonObject(part + ("state" to buildJsonObject {
            put("status", "running"); putJsonObject("input") { put("command", "echo cut") }; putJsonObject("time") { put("start", 1L) }
        }))
        val url = "${Phone.OC_URL}/session/$id/message/${part["messageID"]!!.jsonPrimitive.content}/part/" +
            "${part["id"]!!.jsonPrimitive.content}?directory=${URLEncoder.encode(dir, "UTF-8")}"
        OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", Credentials.basic(Phone.OC_USER, Phone.OC_PASSWORD))
            .patch(running.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { assertTrue(it.isSuccessful) }

        phone.start(Intent(phone.app, MainActivity::class.java).putExtra("sessionId", id).putExtra("directory", dir))
        LocalServerService.stop(phone.app)
        LocalServerService.start(phone.app)
        assertTrue(phone.until { state == State.Crashed })
        assertTrue(phone.texts().toString(), phone.waitFor(
            "The engine on this phone stopped before the last step finished: OpenCode is not installed on this phone.", 20000))
    }

    @Test
    fun onASupportedPhoneTheScreenShowsTheCrashTheCommandCodeCardAndUpdate() {
        val phone = setUp()
        phone.installed()
        // Stands in for a phone whose CPU the (emptied) architecture check accepts.
        phone.app.local.status.value = LocalRuntime.Status.Ready
        // Phone mode starts the engine as soon as it is ready; here it stops with its error.
        assertTrue(phone.texts().toString(), phone.waitFor("Stopped with an error"))
        assertTrue(phone.waitFor("libproot.so"))
        assertTrue(phone.waitFor("Start OpenCode"))

        assertTrue(phone.waitFor("Command Code"))
        phone.click("Install Command Code")
        assertTrue(phone.texts().toString(), phone.waitFor("Something went wrong"))
        assertTrue(CommandCode.state.value is CommandCode.State.Failed)

        phone.click("Update")
        assertTrue(phone.texts().toString(), phone.waitFor("Update failed"))
    }
}
