package com.lormedor.ocremote.ui.screens

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// WebChromeClient that opens the system image picker for <input type=file> and keeps the
// callback pending until the picker returns.
internal class DesignEditorChromeClient(
    private val pending: MutableState<ValueCallback<Array<Uri>>?>,
    private val pick: ManagedActivityResultLauncher<String, Uri?>,
) : WebChromeClient() {
    override fun onShowFileChooser(
        view: WebView,
        cb: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // Each chooser callback must be answered once; an earlier unanswered one gets null so its
        // page is not left waiting.
        pending.value?.onReceiveValue(null)
        pending.value = cb
        // If the picker cannot launch, clear and answer the callback now so later choosers still
        // work.
        runCatching { pick.launch("image/*") }.onFailure {
            pending.value = null
            cb.onReceiveValue(null)
        }
        return true
    }
}
