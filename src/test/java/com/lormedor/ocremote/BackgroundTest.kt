package com.lormedor.ocremote

import android.Manifest
import android.app.Notification
import android.net.ConnectivityManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.push.Push
import com.lormedor.ocremote.push.PushService
import com.lormedor.ocremote.service.LiveService
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

/** Running in the background: the live service, notifications and their actions, push. */
// The tap's chat opens when its test runs first in the JVM; after other tests' Apps it stayed on home.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val dir = Phone.OC_DIR
    private val tag = System.nanoTime().toString(36)
    private val phones = mutableListOf<Phone>()

    /** The process lifecycle outlives the test's App (it follows the JVM's first App's activities): stop them. */
    @After fun stop() = phones.forEach { runCatching { it.controller.pause().stop() }; it.idle(1000) }

    /** Signed in, connected, notifications allowed, with the LiveService the app asks for run as the system would. */
    private fun live(): Phone = Phone().signedIn().connected().also {
        shadowOf(it.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }.start().also { p ->
        phones += p
        runServices(p)
        assertTrue(p.until { p.app.events.state.value == EventStream.State.Live })
    }

    private fun runServices(p: Phone) = generateSequence { shadowOf(p.app).nextStartedService }
        .filter { it.component?.className == LiveService::class.java.name }
        .forEach { Robolectric.buildService(LiveService::class.java, it).create().startCommand(0, 1) }

    /** The app goes to the background as when the person leaves it. */
    private fun Phone.leave() {
        controller.pause().stop()
        assertTrue(until(5000) { !app.foreground.value })
    }

    private fun Phone.note(title: String) = notifications().firstOrNull { it.title.contains(title) }

    @Test
    fun backgroundOnShowsTheLiveNotificationAndOffStopsTheService() {
        val p = live()
        assertTrue(p.until { p.notifications().any { it.channelId == "live" && it.text.startsWith("Connected ·") } })
        p.app.store.setBackground(false)
        p.idle(200)
        val stopped = generateSequence { shadowOf(p.app).nextStoppedService }.toList()
        assertTrue(stopped.any { it.component?.className == LiveService::class.java.name })
    }

    @Test
    fun aReplyFinishedInTheBackgroundPostsDoneAndTheTapOpensThatChat() {
        val p = live()
        val id = p.call { p.app.state.createSession(dir).id }
        p.leave()
        p.call { p.app.state.sendPrompt(id, dir, "hello $tag", null, null) }
        assertTrue(p.until { p.note("Done ·") != null })
        val tap = shadowOf(p.note("Done ·")!!.contentIntent).savedIntent
        assertEquals(id, tap.getStringExtra("sessionId"))
        p.start(tap) // the tap starts MainActivity with it
        assertTrue(p.texts().toString(), p.waitFor("hello $tag") && p.waitFor("Echo ·", 30000)) // the chat, with its reply
    }

    @Test
    fun permissionNotificationAllowRunsTheCommandAndDenyStopsIt() {
        val p = live()
        p.call { p.app.api.disposeInstance(dir) } // the server forgets an earlier "always"
        p.leave()
        for (label in listOf("Allow", "Deny")) {
            val id = p.call { p.app.state.createSession(dir).id }
            p.call { p.app.state.sendPrompt(id, dir, "run: echo $label-$tag", null, null) }
            assertTrue(label, p.until { p.note("Permission needed") != null })
            val n = p.note("Permission needed")!!
            assertEquals(listOf("Allow", "Always", "Deny"), n.actions.map { it.title.toString() })
            n.actions.first { it.title == label }.actionIntent.send()
            assertTrue(label, p.until { p.note("Permission needed") == null })
            val parts = { p.call { p.app.api.messages(id, dir) }.flatMap { it.parts } }
            if (label == "Allow") assertTrue(p.until { parts().filterIsInstance<Part.Text>().any { it.text.contains("Tool result: Allow-$tag") } })
            else assertTrue(p.until { parts().filterIsInstance<Part.Tool>().any { it.status == "error" } })
        }
    }

    @Test
    fun pushMessagesPostTheirNotificationsAndTokensRegisterWithTheCloud() {
        val p = live()
        p.leave()
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        svc.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("kind" to "failed", "title" to "Build $tag", "body" to "boom", "sessionId" to "ses_$tag")).build())
        assertEquals("boom", p.note("Error · Build $tag")?.text)
        svc.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("kind" to "permission", "title" to "T$tag", "requestId" to "per_$tag", "sessionId" to "ses_$tag")).build())
        assertEquals(3, p.note("Permission needed · T$tag")?.actions?.size)
        svc.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("kind" to "resolved", "requestId" to "per_$tag")).build())
        assertEquals(null, p.note("Permission needed · T$tag"))
        // A new token is registered with the cloud; the cloud stand-in has no push config, so setup turns push off.
        svc.onNewToken("tok-$tag")
        assertTrue(p.until { Push.state.value == "ready" })
        p.call { Push.setup() }
        assertEquals("off", Push.state.value)
        assertTrue(FirebaseApp.getApps(p.app).isEmpty())
        // A cached config builds Firebase.
        p.app.getSharedPreferences("oc_push", 0).edit().putString("config", """{"appId":"1:1:android:1","apiKey":"k","projectId":"p"}""").commit()
        assertTrue(Push.init(p.app))
        FirebaseApp.getApps(p.app).forEach { it.delete() }
    }

    @Test
    fun questionInTheBackgroundPostsItsNotification() {
        val p = live()
        val id = p.call { p.app.state.createSession(dir).id }
        p.leave()
        p.call { p.app.state.sendPrompt(id, dir, "ask: Tea $tag? Yes / No", null, null) }
        assertTrue(p.until { p.note("Question ·") != null })
        assertEquals("Tea $tag?", p.note("Question ·")!!.text)
    }

    @Test
    fun theNetworkCallbackReconnectsTheEventStream() {
        val p = live()
        p.app.events.stop()
        assertTrue(p.until { p.app.events.state.value != EventStream.State.Live })
        val cm = shadowOf(p.app.getSystemService(ConnectivityManager::class.java))
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertTrue(p.until { p.app.events.state.value == EventStream.State.Live })
    }
}
