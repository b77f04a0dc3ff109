/*
 * Turns a source string into image bytes by one of three routes (a data URL, an HTTP download or a
 * file in the workspace), then checks their size and image type before storing them. Identical
 * bytes always map to the same file name, so the returned asset id stays stable across imports.
 * The work runs on the IO dispatcher because both network and disk reads block. Bad input is
 * rejected with an exception rather than a null result.
 */
package com.lormedor.ocremote.design

import android.util.Base64
import com.lormedor.ocremote.App
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Bring an image into a design's assets, content-addressed: same bytes, same
 * asset, same id. Accepts a path inside this phone's workspace (absolute or
 * file://), an http(s) URL, or a data:image URL; asset: ids pass through.
 *
 * Only PNG, JPEG, WebP, GIF and SVG images are accepted.
 */
internal suspend fun importEditorAsset(src0: String, id: String): String = withContext(Dispatchers.IO) {
    val src = src0.trim()
    // Already-imported ids are returned unchanged, with no checks.
    if (src.startsWith("asset:")) return@withContext src
    val bytes: ByteArray = when {
        // Only the part after the first comma is decoded; the declared media type is ignored, and
        // sniff decides the real type below.
        src.startsWith("data:image/") ->
            Base64.decode(src.substringAfter(','), Base64.DEFAULT)
        src.startsWith("https://", ignoreCase = true) ||
        src.startsWith("http://", ignoreCase = true) -> {
            // A copy of the shared client with a longer read timeout, so the shared client itself
            // is left unchanged.
            val http =
                App.instance.api.http.newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS).build()
            http.newCall(Request.Builder().url(src).build()).execute().use { r ->
                if (!r.isSuccessful) {
                    error("Could not download $src (${r.code}).")
                }
                val body = r.body ?: error("Could not download $src.")
                // 30 MB limit
                if (body.contentLength() > DesignStore.MAX_ASSET) {
                    error("$src is over 30 MB.")
                }
                body.bytes()
            }
        }
        src.startsWith("/") || src.startsWith("file://") -> {
            val f =
                DesignStore.workspaceFile(src)
                    ?: throw IllegalArgumentException("$src is not inside this phone's workspace.")
            if (!f.isFile) throw IllegalArgumentException("$src does not exist on this phone.")
            if (f.length() > DesignStore.MAX_ASSET) throw IllegalArgumentException("$src is over 30 MB.")
            f.readBytes()
        }
        else ->
            throw IllegalArgumentException(
                "Give the full path of the image ($src is not one)."
            )
    }
    // This is needed even after the download check, because contentLength is -1 when the server
    // sends no length and that check then passes.
    if (bytes.size > DesignStore.MAX_ASSET) throw IllegalArgumentException("That image is over 30 MB.")
    val mime =
        DesignStore.sniff(bytes)
            ?: throw IllegalArgumentException(
                "${src.take(120)} is not a PNG, JPEG, WebP, GIF or SVG image."
            )
    // Keeps 16 hex characters (64 bits) of the digest as the file name.
    val sha =
        MessageDigest.getInstance("SHA-1")
            .digest(bytes)
            .let { d -> d.joinToString("") { "%02x".format(it) } }
            .take(16)
    val name = sha + DesignStore.ext[mime]
    val dir = File(DesignStore.folder(id), "assets").apply { mkdirs() }
    val f = File(dir, name)
    // An existing file is kept, so importing the same bytes twice gives one file and the same id.
    if (!f.exists()) f.writeBytes(bytes)
    "asset:$name"
}
