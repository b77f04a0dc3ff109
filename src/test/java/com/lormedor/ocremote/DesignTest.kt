package com.lormedor.ocremote

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.lormedor.ocremote.design.DesignEngine
import com.lormedor.ocremote.design.DesignWeb
import com.lormedor.ocremote.local.LocalServerService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Designs on the phone: the list, the editor page and its bridge, the hidden engine's PC.run /
 * PCHost.done contract, and the tool entries the engine's config gets. WebView runs no script
 * under Robolectric, so the page's side of each call is played here through the same interfaces.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class DesignTest {
    private val app get() = App.instance

    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    private fun Phone.waitJs(web: WebView, prefix: String): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(web).lastEvaluatedJavascript?.takeIf { it.startsWith(prefix) }?.let { return it }
            idle(50)
        }
        error("no $prefix")
    }

    @Test
    fun phoneDesignsAreListedAndOpenInTheEditor() {
        File(app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs(); createNewFile() }
        File(app.local.rootfs, "root/Designs/poster-1a2b").mkdirs()
        File(app.local.rootfs, "root/Designs/poster-1a2b/design.json")
            .writeText("""{"name":"Poster","width":1080,"height":1350,"layers":[],"rev":3,"updated":"2026-01-02T10:00:00Z"}""")
        val phone = Phone().signedIn().connected().start()
        // As the home menu's "Designs" item does.
        app.openRoute.value = "designs"
        assertTrue(phone.texts().toString(), phone.waitFor("Poster"))
        assertTrue(phone.waitFor("1080×1350"))

        // "Edit this design" on a tool card opens the editor the same way.
        app.openRoute.value = "design?id=poster-1a2b&on=phone"
        phone.idle(500)
        val web = webViews(phone.activity.window.decorView).first { shadowOf(it).lastLoadedUrl?.contains("/ui/editor.html") == true }
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("${DesignWeb.ORIGIN}/ui/editor.html?id=poster-1a2b&share=true", url)
        val page = DesignWeb.intercept(app, Uri.parse(url))!!
        assertEquals(200, page.statusCode)
        assertTrue(page.data.bufferedReader().readText().contains("PCHost.call("))
        assertEquals(200, DesignWeb.intercept(app, Uri.parse("${DesignWeb.ORIGIN}/ui/engine.js"))!!.statusCode)
        assertEquals(404, DesignWeb.intercept(app, Uri.parse("${DesignWeb.ORIGIN}/ui/../x"))!!.statusCode)

        // The page's first call, as editor.html makes it: every id stops at DesignStore's emptied
        // id check (Regex("")), so the reply is the store's error.
        val bridge = shadowOf(web).getJavascriptInterface("PCHost")
        bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
            .invoke(bridge, "1", "peek", "[\"poster-1a2b\"]")
        val reply = phone.waitJs(web, "__pcReply(\"1\"")
        assertTrue(reply, reply.contains("\\\"ok\\\":false") && reply.contains("No design"))
    }

    @Test
    fun aDesignOnTheComputerSavesLoadsAndExportsThroughTheEditor() {
        val phone = Phone().signedIn().connected().start()
        val id = "card-${System.nanoTime()}"
        app.openRoute.value = "design?id=$id&on=pc"
        phone.idle(500)
        val web = webViews(phone.activity.window.decorView).first { shadowOf(it).lastLoadedUrl?.contains("/ui/editor.html") == true }
        assertTrue(shadowOf(web).lastLoadedUrl!!.endsWith("id=$id&share=false"))
        val bridge = shadowOf(web).getJavascriptInterface("PCHost")
        val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
        // The calls editor.html's Save (new, then from a stale base), change check, load, Export and Add image make.
        fun page(n: Int, method: String, args: String): String {
            call.invoke(bridge, "$n", method, "[\"$id\"$args]")
            return phone.waitJs(web, "__pcReply(\"$n\"")
        }
        val doc = """{"name":"Card $id","width":600,"height":400,"layers":[]}"""
        assertTrue(page(1, "save", ",$doc").contains("\\\"rev\\\":1"))
        assertTrue(page(2, "save", ",$doc,0").contains("changed meanwhile"))
        assertTrue(page(3, "peek", "").contains("\\\"value\\\":1"))
        assertTrue(page(4, "load", "").contains("\\\"name\\\":\\\"Card $id\\\""))
        assertTrue(page(5, "export", """,{"format":"png"}""").contains("Designs/$id.json"))
        val added = page(6, "asset", ",\"data:image/png;base64,iVBORw0KGgo=\"")
        assertTrue(added, added.contains("\\\"src\\\":\\\"asset:"))
        // the image comes back with the design, as the editor's next load reads it
        assertTrue(page(7, "load", "").contains(".png\\\":\\\"data:image/png;base64,iVBORw0KGgo="))
        phone.back()
        app.openRoute.value = "designs"
        assertTrue(phone.texts().toString(), phone.waitFor("On Desk"))
        assertTrue(phone.texts().toString(), phone.waitFor("Card $id"))
        phone.click("Card $id")
        phone.idle(500)
        assertTrue(webViews(phone.activity.window.decorView).any { shadowOf(it).lastLoadedUrl?.endsWith("id=$id&share=false") == true })
    }

    @Test
    fun hiddenEngineCallsPCRunAndReadsPCHostDone() {
        val phone = Phone().start()
        val scope = CoroutineScope(Dispatchers.Main)
        val good = scope.async { DesignEngine.call("assetsOf", arrayOf(JsonPrimitive("doc"))) }
        phone.idle(300)
        // MainActivity parks the hidden engine in its window.
        val web = webViews(phone.activity.window.decorView).first()
        assertEquals("${DesignWeb.ORIGIN}/ui/render.html", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val expr = phone.waitJs(web, "PC.run(")
        assertEquals("PC.run(\"1\", \"assetsOf\", [\"doc\"])", expr)
        val host = shadowOf(web).getJavascriptInterface("PCHost")
        val done = host.javaClass.getMethod("done", String::class.java, String::class.java).apply { isAccessible = true }
        done.invoke(host, "1", """{"ok":true,"value":["a.png"]}""")
        phone.idle(200)
        assertEquals(JsonArray(listOf(JsonPrimitive("a.png"))), good.getCompleted())

        val bad = scope.async { runCatching { DesignEngine.call("image", arrayOf(JsonPrimitive("doc"))) } }
        phone.waitJs(web, "PC.run(\"2\"")
        done.invoke(host, "2", """{"ok":false,"error":"Layer 3 has no size"}""")
        phone.idle(200)
        assertEquals("Layer 3 has no size", bad.getCompleted().exceptionOrNull()?.message)
    }

    @Test
    fun hiddenEnginePageThatNeverLoadsIsRebuiltForTheNextCall() {
        val phone = Phone().start()
        val scope = CoroutineScope(Dispatchers.Main)
        // A call that gets no answer within its second; the page it ran on.
        fun callAndTimeOut(load: Boolean = false): WebView {
            val c = scope.async { runCatching { DesignEngine.call("assetsOf", arrayOf(JsonPrimitive("doc")), 1_000) } }
            phone.idle(300)
            val page = webViews(phone.activity.window.decorView).first()
            if (load) shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
            phone.idle(300)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31)); phone.idle(200)
            assertTrue(c.getCompleted().isFailure)
            return page
        }
        // On a loaded page the timeout tears the engine down, whatever an earlier test left.
        callAndTimeOut(load = true)
        // The next page never reports that it loaded: its call fails, and the call after gets a new page.
        val stuck = callAndTimeOut()
        assertTrue(callAndTimeOut() !== stuck)
    }

    @Test
    fun engineStartWritesTheToolServersIntoItsConfig() {
        File(app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs(); createNewFile() }
        Robolectric.buildService(LocalServerService::class.java).create().startCommand(0, 1)
        val cfg = File(app.local.rootfs, "root/.config/opencode/opencode.json")
        val end = System.currentTimeMillis() + 10_000
        while (!(cfg.isFile && cfg.readText().contains("share-guide.md")) && System.currentTimeMillis() < end) Thread.sleep(100)
        val text = cfg.readText()
        val bearer = "Bearer ${app.store.localPassword()}"
        for (name in listOf("design", "media", "share")) {
            assertTrue(text, text.contains("\"url\":\"http://127.0.0.1:4097/$name\""))
            assertTrue(File(app.local.rootfs, "root/.config/opencode/$name-guide.md").isFile)
        }
        assertTrue(text.contains(bearer))
    }
}
