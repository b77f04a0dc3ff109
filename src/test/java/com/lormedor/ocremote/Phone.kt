package com.lormedor.ocremote

import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.data.ServerConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Drives MainActivity as a person would, under Robolectric: the activity runs with Compose's own
 * main-thread dispatcher (no test dispatcher), and the main looper's clock follows real time while
 * waiting, so replies from the hosts arrive as on a phone. Texts and actions come from the
 * semantics of every Compose window (dialogs and sheets included).
 */
class Phone {
    private val roots = mutableListOf<ViewRootForTest>()
    private val services = mutableMapOf<String, Service>()
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val app get() = App.instance

    /** Signs in to the cloud stand-in's test account, so the app starts past the login screen. */
    fun signedIn(): Phone {
        runBlocking { app.cloud.signIn(CLOUD_EMAIL, CLOUD_PASSWORD) }
        return this
    }

    /** Leaves phone mode and saves the opencode host as the server, as the connect screen does. */
    fun connected(): Phone {
        app.store.setPhoneMode(false)
        app.store.save(ServerConfig(OC_URL, OC_USER, OC_PASSWORD))
        return this
    }

    fun start(intent: Intent? = null): Phone {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Compose keeps the main thread's dispatcher in a static, made in the first test; Robolectric then
        // resets the looper and Choreographer, dropping its scheduled dispatch: point it at this test's
        // Choreographer, unscheduled, or a later test's state changes never recompose.
        val c = AndroidUiDispatcher::class.java
        fun field(n: String) = c.getDeclaredField(n).apply { isAccessible = true }
        (field("currentThread").get(null) as ThreadLocal<*>).remove()
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        field("choreographer").set(ui, Choreographer.getInstance())
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) field(f).setBoolean(ui, false)
        // Objects (Elsewhere, ...) outlive a test's App: end the last one's work so they start again with this one.
        last?.scope?.cancel(); last = app
        // Robolectric creates no manifest providers: start androidx.startup (ProcessLifecycleOwner).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lormedor.ocremote.androidx-startup")
        // The controller's own idle would chase a running animation's frames forever: during setup frames wait
        // for the clock, which idle then moves.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        ShadowChoreographer.setPaused(false)
        idle()
        return this
    }

    /** Lets [ms] of real time pass, running the main looper's due work (frames, posted results). */
    fun idle(ms: Long = 100) {
        val end = System.currentTimeMillis() + ms
        do {
            // 20 ms of the main looper's clock, its due work bounded in time: a screen that asks for a frame
            // at every frame (a running animation) must not hold the looper forever.
            val looper = shadowOf(Looper.getMainLooper())
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            val stop = System.nanoTime() + 200_000_000
            while (!looper.isIdle && System.nanoTime() < stop) looper.runOneTask()
            // Compose lays out changes while drawing, which Robolectric does not do: lay out as a frame would.
            @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
            roots.filter { it.view.isAttachedToWindow && it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // Robolectric only records started services: run them as the system would (one instance a class).
            generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
                @Suppress("UNCHECKED_CAST") val c = Class.forName(i.component!!.className) as Class<Service>
                // onCreate without the controller's full idle, which a running animation would never end
                services.getOrPut(c.name) { Robolectric.buildService(c, i).get().also { it.onCreate() } }.onStartCommand(i, 0, 1)
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits up to [ms] until [text] is on screen (part of a text); true when it is. */
    fun waitFor(text: String, ms: Long = 15000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (texts().any { it.contains(text) }) return true
            idle(100)
        }
        return false
    }

    /** Every node of every window, the topmost (a dialog, a sheet) first: merged as accessibility sees
     *  them, or unmerged (texts a merge clears too). */
    private fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.filter { it.view.isAttachedToWindow }.asReversed()
            .forEach { walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The screen's texts, fields as [value] and content descriptions as {description}. */
    fun texts(): List<String> = nodes(merged = false).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "{$it}" }
    }

    /** Clicks (or, when [long], long-presses) the element whose text or content description is [text] (else contains it). */
    fun click(text: String, long: Boolean = false) {
        val act = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        fun clickable(hit: SemanticsNode) = generateSequence(hit) { it.parent }.firstOrNull { it.config.getOrNull(act) != null }
        fun find(): SemanticsNode? {
            val all = nodes(merged = false)
            return all.firstNotNullOfOrNull { if (text in it.words()) clickable(it) else null }
                ?: all.firstNotNullOfOrNull { n -> if (n.words().any { it.contains(text) }) clickable(n) else null }
        }
        // Not on screen: scroll down as a person would, a few times, then back up.
        var n = find()
        for (i in 0 until 24) {
            if (n != null) break
            nodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }.forEach { it(0f, if (i < 8) 400f else -400f) }
            idle()
            n = find()
        }
        (n ?: error("nothing to click: $text")).config[act].action?.invoke()
        idle()
    }

    /** Puts [value] into the field whose label, placeholder or text is [label]. */
    fun type(label: String, value: String) {
        val n = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null &&
            (n.words() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).any { it.contains(label) } }
            ?: error("no field: $label")
        n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Drags a finger down from the upper part of the screen (pull to refresh). */
    fun pull() {
        val v = activity.window.decorView
        var y = v.height / 4f
        val t0 = SystemClock.uptimeMillis()
        fun touch(a: Int) = MotionEvent.obtain(t0, SystemClock.uptimeMillis(), a, v.width / 2f, y, 0).let { v.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN)
        repeat(12) { y += 25f; idle(20); touch(MotionEvent.ACTION_MOVE) }
        touch(MotionEvent.ACTION_UP)
        idle()
    }

    fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle() }

    fun newIntent(intent: Intent) { controller.newIntent(intent); idle() }

    fun notifications(): List<Notification> =
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    companion object {
        private var last: App? = null
        /** The hosts of tools/hosts.sh (pom.xml and tools/run-app.sh pass their addresses). */
        val OC_URL: String = System.getProperty("oc.url") ?: "http://127.0.0.1:4096"
        val OC_DIR: String = System.getProperty("oc.dir") ?: "/tmp/opencode-work"
        const val OC_USER = "opencode"
        const val OC_PASSWORD = "test-pass"
        const val CLOUD_EMAIL = "test@example.com"
        const val CLOUD_PASSWORD = "test1234"
    }

    /** Draws the window into a PNG where Robolectric has native graphics; else null. */
    fun screenshot(name: String): File? {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return null
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("app.screenshots") ?: "target/screenshots", "$name.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** Runs [block] on the app's main scope, as the screens do, while the main looper runs. */
internal fun <T> Phone.call(ms: Long = 60000, block: suspend () -> T): T {
    val d = app.scope.async { block() }
    val end = System.currentTimeMillis() + ms
    while (!d.isCompleted) { check(System.currentTimeMillis() < end) { "timed out" }; idle(50) }
    return runBlocking { d.await() }
}

/** Creates a chat in [dir] on the host and opens it as a notification's tap does; its id. */
internal fun Phone.openChat(dir: String, title: String? = null): String {
    val s = runBlocking { app.api.createSession(dir, title) }
    start(Intent(app, MainActivity::class.java).putExtra("sessionId", s.id).putExtra("directory", dir))
    return s.id
}

/** Lets the main looper run until [cond] holds; false after [ms]. */
internal fun Phone.until(ms: Long = 30000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { if (cond()) return true; idle(100) }
    return cond()
}

internal fun List<ChatMessage>.texts(): String =
    joinToString("\n") { m -> m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text } }

