/*
 * Page script calls call and close from a non-UI thread. call moves each request onto the app
 * scope and returns at once, and both methods hand their UI work to the main thread.
 */
package com.lormedor.ocremote.ui.screens

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.lormedor.ocremote.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// JS bridge. JS side calls call(reqId,method,argsJson); we await DesignBackend then reply
// via evaluateJavascript('__pcReply(reqId, resultJson)'), resultJson holding ok plus value or error.
internal class DesignEditorBridge(
    private val app: App,
    private val backend: DesignBackend,
    private val self: WebView,
    private val onBack: () -> Unit,
) {
    @JavascriptInterface
    fun call(reqId: String, method: String, argsJson: String) {
        app.scope.launch {
            val out = try {
                // Arguments that are not an array, such as an object, throw here and come back as
                // an ok=false reply.
                val args = Json.parseToJsonElement(argsJson) as JsonArray
                buildJsonObject {
                    put("ok", true)
                    put("value", backend.call(method, args))
                }
            } catch (e: Exception) {
                buildJsonObject {
                    put("ok", false)
                    put("error", e.message ?: e.toString())
                }
            }
            // evaluateJavascript has to run on the UI thread, so the reply switches there once the
            // backend work is finished.
            withContext(Dispatchers.Main) {
                // Both reqId and the serialized envelope are passed as JSON string literals, so
                // the page receives the result as text that it must parse.
                self.evaluateJavascript("__pcReply(${JsonPrimitive(reqId)}, ${JsonPrimitive(out.toString())})", null)
            }
        }
    }

    @JavascriptInterface
    fun close() {
        self.post { onBack() }
    }
}
