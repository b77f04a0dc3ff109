/*
 * Turns WebView requests for one fixed host into local responses: /ui/ paths read bundled app
 * assets under design/, /d/<id>/assets/<name> paths read files from a design folder, and any other
 * path on that host gets an empty 404. Requests to other hosts return null so the WebView loads
 * them normally. Every response sets no-store caching and an open CORS header.
 */
package com.lormedor.ocremote.design

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Serves design viewer files and design assets to the WebView under a fixed
 *  HTTPS origin. Viewer files come from bundled assets under an allow-listed
 *  name; design assets must sit in an `assets/` segment of a design folder and
 *  carry an allow-listed name. */
object DesignWeb {
    /**
     * The .invalid suffix is reserved, so this host never resolves on a real network.
     */
    const val HOST = "design.pocketcrew.invalid"
    const val ORIGIN = "https://$HOST"
    private val NAME = Regex("^[\\w.-]{1,80}$") // plain file names only, never a path

    /**
     * A charset is set only for text and JSON types, and any non-200 status is labelled Not Found.
     */
    private fun respond(mime: String, data: InputStream, status: Int = 200): WebResourceResponse =
        WebResourceResponse(
            mime,
            if (mime.startsWith("text/") || mime.endsWith("json")) "utf-8" else null,
            status,
            if (status == 200) "OK" else "Not Found",
            mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
            data,
        )

    fun mimeOf(name: String): String =
        when (name.substringAfterLast('.').lowercase()) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js" -> "text/javascript"
            "svg" -> "image/svg+xml"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            else -> "application/octet-stream"
        }

    /** Returns a response for our host, or null to let the network handle it. */
    fun intercept(ctx: Context, url: Uri): WebResourceResponse? {
        if (url.host != HOST) return null
        val p = url.path.orEmpty()
        fun notFound() = respond("text/plain", ByteArrayInputStream(ByteArray(0)), 404)
        return try {
            when {
                p.startsWith("/ui/") -> {
                    val name = p.removePrefix("/ui/")
                    if (!name.matches(NAME)) notFound()
                    else respond(mimeOf(name), ctx.assets.open("design/$name"))
                }
                p.startsWith("/d/") -> {
                    val parts = p.removePrefix("/d/").split('/')
                    // For example, /d/abc/assets/logo.png splits into abc, assets and logo.png;
                    // any extra or missing segment is rejected.
                    if (parts.size != 3 || parts[1] != "assets" || !parts[2].matches(NAME)) notFound()
                    else {
                        val f = File(DesignStore.folder(parts[0]), "assets/${parts[2]}")
                        if (f.isFile) respond(mimeOf(f.name), FileInputStream(f)) else notFound()
                    }
                }
                else -> notFound()
            }
        } catch (_: Exception) {
            // A missing bundled asset makes assets.open throw, which ends here as a 404 instead of
            // an error in the WebView.
            notFound()
        }
    }
}
