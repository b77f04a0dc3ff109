/*
 * Hosts a WebView that loads the editor page for one design from DesignWeb.ORIGIN, passing the
 * design id and the backend's canShare flag in the query string. The backend object is handed to
 * the page's script through a JavaScript interface named PCHost. When the page asks for a file,
 * the chrome client stores the page's callback in pending. The GetContent launcher answers that
 * callback with the picked Uri and then clears it.
 */
package com.lormedor.ocremote.ui.screens

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.lormedor.ocremote.App
import com.lormedor.ocremote.design.DesignWeb

/**
 * The design editor: the bundled editor page in a WebView, whose calls go to the design's
 * backend on this phone ([on] = "phone") or on the linked computer.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DesignEditorScreen(id: String, on: String, onBack: () -> Unit) {
    val app = App.instance
    // Any value of on other than "phone" selects ComputerDesigns, and the key on makes a new value
    // build a new backend.
    val backend = remember(on) { if (on == "phone") PhoneDesigns() else ComputerDesigns() }
    // The page's pending <input type=file> callback, answered when the image picker returns.
    val pending = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pending.value?.onReceiveValue(uri?.let { arrayOf(it) })
        // Cleared after use, so a later picker result cannot reach a callback that has already
        // been answered.
        pending.value = null
    }
    AndroidView(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                webViewClient = DesignEditorWebViewClient(ctx)
                webChromeClient = DesignEditorChromeClient(pending, pick)
                addJavascriptInterface(DesignEditorBridge(app, backend, this, onBack), "PCHost")
                // Uri.encode keeps an id that contains & or = from breaking the query string.
                loadUrl("${DesignWeb.ORIGIN}/ui/editor.html?id=${Uri.encode(id)}&share=${backend.canShare}")
            }
        },
        onRelease = { it.destroy() },
    )
}
