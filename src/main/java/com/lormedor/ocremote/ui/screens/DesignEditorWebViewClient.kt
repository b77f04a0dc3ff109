package com.lormedor.ocremote.ui.screens

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lormedor.ocremote.design.DesignWeb

// Routes every request of the editor WebView through DesignWeb.
internal class DesignEditorWebViewClient(private val ctx: Context) : WebViewClient() {
    /**
     * Returning null lets the WebView load the request itself; a non-null response is served in
     * place of the network.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        DesignWeb.intercept(ctx, request.url)

    /**
     * True cancels the load. A URL with no host also differs from the editor host, so it is
     * cancelled too.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Keep navigation inside the WebView for the editor surface; other hosts are not loaded.
        return request.url.host != "design.pocketcrew.invalid"
    }
}
