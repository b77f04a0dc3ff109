/*
 * Runs the app's cloud account features end to end under Robolectric against the cloud server
 * named by a system property: sign-out, chat backup and deletion, the key ring's rotation and
 * sync, key and memory sync, crash upload, sharing this phone, updates and restoring a chat. Each
 * test first signs up an account of its own with fresh(). It then drives the screens through the
 * Phone helpers or calls the app's singletons directly. Results are checked on screen, in local
 * files, or by asking the cloud over HTTP with the token the sign-in stored. until polls a check
 * between short idles, so background syncs have time to land.
 */
package com.lormedor.ocremote

import com.lormedor.ocremote.cloud.Diag
import com.lormedor.ocremote.cloud.KeyRing
import com.lormedor.ocremote.cloud.KeySync
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.update.UpdateState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The cloud account against the cloud stand-in (stubs/cloud); each test signs up an account of its own. */
// By name. In one JVM a UI test that follows another UI test may find Settings not opening (cause not found yet).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * Falls back to a local port when the ocremote.cloud.url property is unset; ask() puts this in
     * front of every path.
     */
    private val cloud = System.getProperty("ocremote.cloud.url") ?: "http://127.0.0.1:4020"

    /**
     * The nanoTime address and create = true sign up a new account on each call, so no two tests
     * share cloud data; apply hands back the same Phone for chaining.
     */
    private fun Phone.fresh() = apply { runBlocking { app.cloud.signIn("u${System.nanoTime()}@example.com", "test1234", create = true) } }

    /** Asks the cloud directly with this phone's account, as another of its devices would. */
    private fun Phone.ask(method: String, path: String, body: String? = null): String {
        // The token is the one the sign-in in fresh() saved in the oc_cloud preferences, so the
        // request acts as this phone's account.
        val token = app.getSharedPreferences("oc_cloud", 0).getString("token", null)
        val req = Request.Builder().url(cloud + path).header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        // The reply's body comes back as text whatever its status code, and use closes the
        // response.
        return OkHttpClient().newCall(req).execute().use { it.body!!.string() }
    }

    /**
     * Runs ok about every 200 ms of phone idling until it returns true or ms pass (15 s by
     * default); a check that throws counts as false and is tried again.
     */
    private fun Phone.until(ms: Long = 15000, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (runCatching(ok).getOrDefault(false)) return true; idle(200) }
        return false
    }

    /**
     * Opens Settings and waits for the account card, so the clicks that follow land on the
     * settings screen.
     */
    private fun Phone.settings() = apply { click("Settings"); assertTrue(waitFor("Account and chat backup")) }

    /**
     * Creates a chat with a unique title through the engine API, syncs until the cloud lists that
     * title, then opens the backup list on screen and returns the title for later lookups.
     */
    private fun Phone.backedUp(): String {
        val title = "Backup ${System.nanoTime()}"
        runBlocking { app.api.createSession(Phone.OC_DIR, title) }
        // A sync already under way (the one signing in starts) makes this one return at once: sync until it is up.
        assertTrue(until { runBlocking { app.cloud.sync(); app.cloud.listCloud().any { it.info.title == title } } })
        // The title must be visible in the backup list; the assertion message dumps the screen
        // texts when it isn't.
        settings(); click("Account and chat backup")
        assertTrue(texts().toString(), waitFor(title))
        return title
    }

    @Test
    fun signOutLeadsBackToTheLoginScreen() {
        val phone = Phone().fresh().connected().start()
        phone.settings().click("Sign out")
        assertTrue(phone.waitFor("Sign in to your account"))
        // Besides the login screen showing, the cloud client itself must report that it is signed
        // out.
        assertFalse(phone.app.cloud.signedIn)
    }

    @Test
    fun syncBacksUpAChatAndDeleteRemovesItFromTheBackup() {
        val phone = Phone().fresh().connected().start()
        val title = phone.backedUp()
        phone.click("messages · updated"); phone.click("Delete from backup"); phone.click("Delete") // the newest: this one
        assertTrue(phone.waitFor("Deleted from backup"))
        // The cloud's own list, not only the screen, must have lost the chat.
        assertTrue(runBlocking { phone.app.cloud.listCloud() }.none { it.info.title == title })
    }

    @Test
    fun keyRingKeepsSeveralKeysRotatesOnAnOutOfKeyErrorAndSyncs() {
        System.setProperty("ocremote.local.url", Phone.OC_URL) // the phone's engine: refuses this password, as a down engine would
        val phone = Phone().fresh()
        // A provider id unique to this run gives the key ring an entry that no other test touches.
        val pid = "p${System.nanoTime()}"
        KeyRing.op("add", pid, key = "sk-one"); KeyRing.op("add", pid, key = "sk-two")
        // Records whichever key is current before the error, so its id can be checked after the
        // rotation.
        val first = KeyRing.current(KeyRing.ring.value[pid])!!
        assertEquals(2, KeyRing.ring.value[pid]!!.keys.size)
        // The event has the shape of an engine message.updated for this provider whose assistant
        // info carries a 429 rate-limit APIError.
        val event = """{"payload":{"type":"message.updated","properties":{"info":{"role":"assistant","providerID":"$pid",""" +
            """"modelID":"m","sessionID":"ses_1","error":{"name":"APIError","data":{"message":"Rate limit exceeded","statusCode":429}}}}}}"""
        // event is private on KeyRing, so reflection makes it callable and passes the app and the
        // raw JSON, as the event stream would.
        KeyRing::class.java.getDeclaredMethod("event", App::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(KeyRing, phone.app, event)
        val now = KeyRing.current(KeyRing.ring.value[pid])!!
        assertEquals("sk-two", now.key)
        // The key that was current before the error must now be marked limited until a time in the
        // future.
        assertTrue(KeyRing.ring.value[pid]!!.keys.first { it.id == first.id }.limitedUntil > System.currentTimeMillis())
        // An empty object is sent each time; the check repeats until the cloud's entry for this
        // provider shows the new current key's id as selected.
        assertTrue(phone.until { runBlocking { phone.app.cloud.keyringSync(JsonObject(emptyMap())) }[pid].toString().contains("\"selected\":\"${now.id}\"") })
    }

    @Test
    fun keyRingKeepsTheKeyWhenAChatOutgrowsTheContext() {
        val phone = Phone().fresh()
        val pid = "p${System.nanoTime()}"
        KeyRing.op("add", pid, key = "sk-one"); KeyRing.op("add", pid, key = "sk-two")
        // A 400 context-length error, unlike the 429 above, must neither switch the key nor mark
        // any key limited, so every limitedUntil stays 0.
        val event = """{"payload":{"type":"message.updated","properties":{"info":{"role":"assistant","providerID":"$pid",""" +
            """"modelID":"m","sessionID":"ses_ctx","error":{"name":"APIError","data":{"message":"maximum context length was exceeded","statusCode":400}}}}}}"""
        KeyRing::class.java.getDeclaredMethod("event", App::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(KeyRing, phone.app, event)
        assertEquals("sk-one", KeyRing.current(KeyRing.ring.value[pid])!!.key)
        assertTrue(KeyRing.ring.value[pid]!!.keys.all { it.limitedUntil == 0L })
    }

    @Test
    fun vaultSyncSendsThisPhonesKeysAndAppliesTheCloudsOnes() {
        val phone = Phone().fresh()
        // The phone engine's files (it can't run here): installed marker and its auth.json.
        File(phone.app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs(); createNewFile() }
        try {
            // The phone side starts with only an openai key in its auth.json.
            val auth = KeySync.authFile(phone.app).apply { parentFile!!.mkdirs(); writeText("""{"openai":{"type":"api","key":"sk-phone"}}""") }
            // Another device's groq key reaches the cloud first, so the sync must both bring it
            // down and send the phone's own key up.
            phone.ask("POST", "/api/vault", """{"groq":{"key":"sk-laptop","at":1}}""")
            runBlocking { KeySync.sync() }
            assertTrue(auth.readText().contains("sk-laptop"))
            // Posting an empty object adds nothing, and the reply must already hold the phone's
            // key.
            assertTrue(phone.ask("POST", "/api/vault", "{}").contains("sk-phone"))
        } finally {
            // Removing the whole rootfs takes the installed marker and auth.json with it, so later
            // tests start without them.
            phone.app.local.rootfs.deleteRecursively()
        }
    }

    @Test
    fun memoryCardAddsForgetsClearsAndTurnsMemoryOff() {
        val phone = Phone().fresh().connected().start()
        phone.settings()
        assertTrue(phone.waitFor("Nothing is remembered yet."))
        phone.type("Add a memory", "I drink tea"); phone.click("Save")
        assertTrue(phone.waitFor("I drink tea"))
        phone.click("Forget")
        // until rather than waitFor, because this waits for the text to leave the screen.
        assertTrue(phone.until { "I drink tea" !in phone.texts() })
        phone.type("Add a memory", "I live in Lyon"); phone.click("Save")
        assertTrue(phone.waitFor("I live in Lyon"))
        // The card's "Forget everything" confirmation and its switch.
        runBlocking { Memory.clear(); Memory.setEnabled(false) }
        assertTrue(phone.waitFor("Nothing is remembered yet."))
        // The check matches raw JSON text, so the cloud must send empty items and off lists and
        // enabled false in exactly this key order.
        assertTrue(phone.ask("GET", "/api/memory").contains("\"items\":[],\"off\":[],\"enabled\":false"))
    }

    @Test
    fun memoryFromAnotherDeviceReachesThePhone() {
        val phone = Phone().fresh()
        // Adds a memory as another device of the account would, through the cloud directly.
        phone.ask("POST", "/api/memory", """{"add":["Works on the laptop"]}""")
        // refresh must pull the cloud's list into Memory.state without any screen being open.
        runBlocking { Memory.refresh() }
        assertTrue(Memory.state.value.items.any { it.text == "Works on the laptop" })
    }

    @Test
    fun aCrashReachesTheCloudOnTheNextStart() {
        val phone = Phone().fresh()
        // The thread dies with an uncaught exception and is joined, so it has ended before
        // flushCrash sends the crash.
        Thread { throw IllegalStateException("boom in the test") }.apply { start(); join() }
        Diag.flushCrash() // as the next start does
        // the cloud stand-in keeps what arrives in its data file
        val data = File(System.getProperty("cloud.data"))
        assertTrue(phone.until { data.readText().contains("IllegalStateException: boom in the test") })
    }

    @Test
    fun shareThisPhoneRegistersAndDeactivatesTheTerminal() {
        val phone = Phone().fresh().connected().start()
        val cloud = phone.app.cloud
        // Reads the cloud's online flag for this phone's own device entry; first throws when that
        // entry is missing, which until counts as false.
        fun online() = runBlocking { cloud.computers() }.first { it.id == cloud.selfDeviceId() }.online
        phone.settings().click("Share this phone")
        // The first tap must take this phone offline in the cloud's list of computers and the
        // second must bring it back.
        assertTrue(phone.until { !online() })
        phone.click("Share this phone")
        assertTrue(phone.until { online() })
    }

    @Test
    fun updaterOffersANewerVersionAndHandsTheDownloadToTheInstaller() {
        // A 300,000-byte temporary file serves as the release download.
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val phone = Phone().fresh()
        // The release is one versionCode above this build, so the updater sees it as newer; the
        // finally puts an empty release back so other tests see none.
        phone.ask("PUT", "/api/app/release", """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"9.9.9","notes":"Faster.","file":"${apk.path}"}""")
        try {
            phone.connected().start()
            runBlocking { phone.app.updater.check() }
            assertTrue(phone.waitFor("Version 9.9.9 is ready"))
            phone.click("Update")
            // The install screen starts asynchronously, so this polls until the activity has
            // started some activity before reading it.
            assertTrue(phone.until { shadowOf(phone.activity).peekNextStartedActivity() != null })
            val intent = shadowOf(phone.activity).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The install intent must carry an APK type and a content URI from the app's .updates
            // authority.
            assertEquals("${phone.app.packageName}.updates", intent.data!!.authority)
            assertTrue(phone.app.updater.state.value is UpdateState.Ready)
        } finally {
            phone.ask("PUT", "/api/app/release", "{}")
        }
    }

    @Test
    fun withoutThePhonesEngineARestoredChatWaitsInItsImportFolder() {
        val phone = Phone().fresh().connected().start()
        val title = phone.backedUp()
        // The backup's id names the file the restore writes into the import folder.
        val id = runBlocking { phone.app.cloud.listCloud() }.first { it.info.title == title }.info.id
        phone.click("messages · updated") // the newest backup: this one (the home screen lists its title too)
        // The installed marker makes the app treat the phone's engine as present.
        File(phone.app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs(); createNewFile() }
        try {
            // Phone mode must be on for the backup screen to offer restoring to the phone.
            phone.app.store.setPhoneMode(true)
            assertTrue(phone.texts().toString(), phone.waitFor("Restore to phone"))
            phone.click("Restore to phone")
            // The phone's engine can't run here: the chat waits in its import folder and the engine's start fails.
            assertTrue(phone.texts().toString(), phone.waitFor("Cannot run program"))
            // The restored chat is written as <id>.json under root/.ocr-import in the rootfs, and
            // it must hold the chat's title.
            assertTrue(File(phone.app.local.rootfs, "root/.ocr-import/$id.json").readText().contains(title))
        } finally {
            phone.app.local.rootfs.deleteRecursively()
        }
    }
}
