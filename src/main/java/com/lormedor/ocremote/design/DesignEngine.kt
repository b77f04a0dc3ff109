package com.lormedor.ocremote.design

import android.app.Activity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.lormedor.ocremote.App
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The hidden WebView that renders designs.
 *
 * One browser engine is created on demand and reused for every call. Each
 * call carries an id so its answer finds the right waiter however often the
 * page reports. Calls are single-flight.
 *
 * When a call times out, the engine is torn down: the page is rebuilt at the
 * next call.
 */
object DesignEngine {

    /** Where the hidden engine is parked: the host activity's own window,
     *  at 1×1 in its decorView so it stays attached without covering the UI. */
    private var host: WeakReference<Activity>? = null

    /** Park the engine in [a]'s window. */
    fun attach(a: Activity) {
        host = WeakReference(a)
        web?.let { a.runOnUiThread { runCatching { place(it) } } }
    }

    /** A destroyed activity's window is gone with it — drop the reference. */
    fun detach(a: Activity) {
        // A newer activity attached since is not forgotten.
        if (host?.get() === a) host = null
        web?.let { w ->
            a.runOnUiThread {
                runCatching {
                    if (w.parent === a.window?.decorView) (w.parent as ViewGroup).removeView(w)
                }
            }
        }
    }

    private fun place(w: WebView) {
        val a = host?.get() ?: return
        if (a.isFinishing || a.isDestroyed) return
        val decor = a.window?.decorView as? ViewGroup ?: return
        if (w.parent === decor) return
        (w.parent as? ViewGroup)?.removeView(w)
        w.setBackgroundColor(0)
        decor.addView(w, FrameLayout.LayoutParams(1, 1))
    }

    private var web: WebView? = null
    private var ready = CompletableDeferred<Unit>()
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<String>>()
    private val seq = AtomicLong()
    private val one = Mutex()

    /** Create the hidden engine if needed. All WebView work happens on the
     *  main thread. */
    private suspend fun page(): WebView =
        withContext(Dispatchers.Main) {
            web?.let { return@withContext it }
            val ctx = App.instance
            // A fresh deferred per page, since the old one may already be complete from a
            // destroyed page.
            ready = CompletableDeferred()
            val w = WebView(ctx)
            w.settings.javaScriptEnabled = true
            w.settings.domStorageEnabled = true
            w.settings.allowFileAccess = false
            w.addJavascriptInterface(Bridge(), "PCHost")
            w.webViewClient = object : WebViewClient() {
                /** Every request the page makes is answered by [DesignWeb]. */
                override fun shouldInterceptRequest(
                    view: WebView, req: WebResourceRequest,
                ): WebResourceResponse? = DesignWeb.intercept(ctx, req.url)

                // Repeat page-finished events are harmless because completing a completed deferred
                // does nothing.
                override fun onPageFinished(view: WebView, url: String?) { ready.complete(Unit) }
            }
            // Gives the view a size before it has any parent, so it can render when no activity
            // hosts it.
            w.layout(0, 0, 400, 300)
            w.loadUrl("${DesignWeb.ORIGIN}/ui/render.html")
            web = w
            runCatching { place(w) }
            w
        }

    /**
     * Run the PC function [name] in the hidden page with [args] and return
     * its value.
     */
    suspend fun call(name: String, args: Array<JsonElement>, timeoutMs: Long = 90_000): JsonElement =
        one.withLock {
            val w = page()
            val id = seq.incrementAndGet().toString()
            val d = CompletableDeferred<String>()
            // The waiter is registered before the script runs, so even an immediate done() finds
            // it.
            waiting[id] = d
            // JsonPrimitive prints as a quoted, escaped JSON string, so the id and name cannot
            // break out of the expression, e.g. PC.run("7", "render", [...]).
            val expr = "PC.run(" + JsonPrimitive(id) + ", " + JsonPrimitive(name) +
                ", " + JsonArray(args.toList()) + ")"
            try {
                // Completes on the first onPageFinished of this page; later calls pass straight
                // through. A page that never finishes loading is torn down below like any timeout.
                withTimeout(30_000) { ready.await() }
                withContext(Dispatchers.Main) { w.evaluateJavascript(expr, null) }
                val raw = withTimeout(timeoutMs) { d.await() }
                val obj = Json.parseToJsonElement(raw) as JsonObject
                // A missing or non-true "ok" fails with the page's error text, or a generic
                // message.
                if ((obj["ok"] as? JsonPrimitive)?.contentOrNull != "true") {
                    error((obj["error"] as? JsonPrimitive)?.contentOrNull
                        ?: "The design could not be drawn")
                }
                obj["value"] ?: JsonNull
            } catch (e: TimeoutCancellationException) {
                // Tear the engine down so the next call gets a freshly-built page.
                withContext(Dispatchers.Main) {
                    runCatching {
                        web?.let { w ->
                            (w.parent as? ViewGroup)?.removeView(w)
                            w.destroy()
                        }
                    }
                    // Cleared even if destroy threw, so page() always rebuilds after a timeout.
                    web = null
                }
                // 3D layers get a hint that the app must be on screen while they are drawn.
                val threeD = args.any { "\"type\":\"3d\"" in it.toString() }
                error(
                    if (threeD)
                        "Drawing the design took too long. 3D layers need PocketCrew open " +
                        "on the phone's screen while they are drawn; try again with the app " +
                        "open."
                    else "Drawing the design took too long."
                )
            } finally {
                // Runs on every outcome, so a late done() for an abandoned call finds no waiter.
                waiting.remove(id)
            }
        }

    private class Bridge {
        @JavascriptInterface
        fun done(id: String, json: String) { waiting.remove(id)?.complete(json) }
    }
}
