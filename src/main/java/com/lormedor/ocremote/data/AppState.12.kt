package com.lormedor.ocremote.data

import android.net.Uri
import android.util.Base64
import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalRuntime
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client-side app logic: talks to the OpenCode server.
 */
class AppState(private val app: App) {
    private val api get() = app.api
    private val store get() = app.store
    private val scope = app.appScope

    private fun describeError(e: Throwable): String = when (e) {
        is ApiException -> when {
            e.code == 401 || e.code == 403 -> "Wrong username or password"
            e.code == 404 -> "Server reached, but this doesn't look like an OpenCode server (404)"
            // Codes of zero or below come from this client, like the ApiException(0, ...) thrown
            // in uploadAndSend, so their message is already meant for the user.
            e.code <= 0 -> e.message ?: "Can't reach the server"
            // name the server's own error kinds instead of a bare code
            e.body.contains("\"ProviderAuthError\"") -> "The provider rejected your API key"
            e.body.contains("\"MessageAbortedError\"") -> "Cancelled"
            else -> when (e.code) {
                521 -> "The model provider isn't responding"
                500 -> "The server hit an internal error"
                502, 503 -> "The model provider is temporarily unavailable"
                else -> e.message?.take(160) ?: "Server error (${e.code})"
            }
        }
        is IOException -> "Can't reach the server — check the URL and your connection"
        is kotlinx.serialization.SerializationException -> "Unexpected response from the server"
        else -> e.message ?: "Unknown error"
    }
    private fun describeModels(e: Throwable): String = when (e) {
        is ApiException -> when (e.code) {
            401, 403 -> "Wrong username or password"
            404 -> "This server has no model list (remote/headless connections usually can't show models)"
            else -> "The server couldn't list its models (error ${e.code})"
        }
        is IOException -> "The server didn't send its model list in time"
        is kotlinx.serialization.SerializationException -> "The server sent an empty model list"
        else -> e.message ?: "Model list unavailable"
    }

    /** Upload files with progress (0..1), then send the prompt that names them.
     *  [folder] is project-relative; [temp] makes it a git-ignored drop folder. Names are
     *  confined to that folder; on name collisions a numeric suffix is added. */
    suspend fun uploadAndSend(
        id: String, dir: String, text: String,
        model: ModelRef?, agent: String?,
        files: List<OutFile>, folder: String, temp: Boolean,
        onProgress: (Float) -> Unit
    ) {
        // one file of the upload; [path] is relative to the project
        data class Item(
            val path: String, val b64: String,
            val bytes: ByteArray?,
            // set when the file is streamed from its source document instead of sent from memory
            val source: Uri? = null, val size: Long = 0L,
        )

        val sp = cleanRel(folder)
        // files the agent can already see in the target folder stay out of the way of
        // the new uploads; if the listing fails no name is reserved
        val taken = HashSet<String>()
        runCatching { api.files(dir, sp).forEach { taken.add(it.name) } }
        val items = ArrayList<Item>()
        val resolver = app.contentResolver
        val localTarget = app.local.installed &&
            LocalRuntime.isLocalUrl(app.store.config.value?.url)
        for (f in files) {
            // the source document is read only when the url carries no base64 data;
            // local and computer targets stream it instead
            val src = f.source?.takeIf { f.sourceSize != 0L }
            val streamOnly = src != null && (localTarget || onComputer)
            val urlB64 = (if (streamOnly) "" else f.url.substringAfter("base64,", ""))
                .filterNot { it.isWhitespace() }
            var bytes: ByteArray? = if (streamOnly || urlB64.isEmpty()) null else runCatching { Base64.decode(urlB64, Base64.DEFAULT) }.getOrNull()
            var b64 = urlB64
            if (!streamOnly && src != null && b64.isEmpty()) {
                // 50 MB is 52,428,800 bytes, checked before the document is read into memory.
                if (f.sourceSize > 50 * 1024 * 1024) throw ApiException(0, "${f.sourceName ?: f.filename} is too large to send to this server (over 50 MB)")
                bytes = withContext(Dispatchers.IO) { resolver.openInputStream(src)?.use { it.readBytes() } }
                    ?: throw ApiException(0, "Couldn't read ${f.sourceName ?: f.filename}")
                b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
            // Files with no data are skipped; if none remain, the check after the loop throws.
            if (!streamOnly && b64.isEmpty()) continue
            val raw = if (src == null) f.filename else (f.sourceName ?: f.filename)
            // Removing '/' and control characters keeps the name inside the target folder; a blank
            // result becomes "file".
            val safe = raw.replace('/', '_').filter { it.code >= 32 }.trim().ifBlank { "file" }
            // taken.add also reserves the chosen name, so two uploads named a.txt become a.txt and
            // a-2.txt, then a-3.txt; README becomes README-2.
            val dedup = if (taken.add(safe)) safe else {
                val stem = safe.substringBeforeLast('.')
                val ext = safe.substringAfterLast('.', "")
                fun cand(n: Int) = if (ext.isEmpty()) "$stem-$n" else "$stem-$n.$ext"
                var n = 2; while (!taken.add(cand(n))) n++; cand(n)
            }
            val rel = if (sp.isEmpty()) dedup else "$sp/$dedup"
            items.add(Item(rel, b64, bytes, if (streamOnly) src else null, f.sourceSize))
        }
        if (items.isEmpty()) throw ApiException(0, "Nothing to upload")
        onProgress(0f)
        // preferred: the server takes the files directly; false falls back to the routes below
        val direct = withContext(Dispatchers.IO) {
            // Any failure, even after some files went through, yields false, and the fallback
            // below then sends every item again.
            runCatching {
                items.forEachIndexed { i, item ->
                    val data = item.bytes ?: item.source?.let { resolver.openInputStream(it)?.use { s -> s.readBytes() } }
                        ?: throw ApiException(0, "Couldn't read ${item.path}")
                    api.upload(dir, sp, item.path, data, temp)
                    onProgress((i + 1).toFloat() / items.size)
                }
                true
            }.getOrDefault(false)
        }
        if (!direct) {
            if (onComputer) {
                // computer: write through the link route; sources go in 8 MB pieces
                val total = items.sumOf { maxOf(if (it.source != null) it.size else (it.bytes?.size ?: 0).toLong(), 1L) }.toFloat()
                var done = 0L
                for (item in items) {
                    if (item.source != null) {
                        val stream = withContext(Dispatchers.IO) { resolver.openInputStream(item.source) }
                            ?: throw ApiException(0, "Couldn't read ${item.path}")
                        val full = joinPath(dir, item.path)
                        stream.use {
                            val chunk = ByteArray(8 * 1024 * 1024)
                            var first = true
                            while (true) {
                                // fill the buffer; a short read means the end of the stream
                                var n = 0
                                withContext(Dispatchers.IO) {
                                    while (n < chunk.size) {
                                        val r = stream.read(chunk, n, chunk.size - n)
                                        if (r < 0) break
                                        n += r
                                    }
                                }
                                // An empty source still sends one empty write on the first pass,
                                // so the file is created; later empty reads just stop.
                                if (n == 0 && !first) break
                                // The buffer is reused, so only its first n bytes are sent. The
                                // first piece goes with false, later ones with true.
                                api.link("write", full, chunk.copyOf(n), temp, !first)
                                first = false
                                done += n
                                onProgress((done / total).coerceAtMost(1f))
                                // A short read already reached the end, so no extra empty read is
                                // needed.
                                if (n < chunk.size) break
                            }
                        }
                        continue
                    }
                    val bytes = item.bytes ?: throw ApiException(0, "Couldn't read ${item.path}")
                    if (bytes.size > 50 * 1024 * 1024) {
                        throw ApiException(0, "${baseName(item.path)} is too large to send to the computer (over 50 MB)")
                    }
                    val full = joinPath(dir, item.path)
                    api.link("write", full, bytes, temp)
                    done += bytes.size
                    onProgress((done / total).coerceAtMost(1f))
                }
            } else {
            // chunked shell transfer; the slices must align to 4-char base64 groups so
            // each one decodes on its own
            val cmds = ArrayList<String>()
            // 96,000 base64 characters decode to exactly 72,000 bytes, so every command writes
            // whole bytes and no slice depends on its neighbour.
            val chunkLen = 96_000 // multiple of 4
            // The .gitignore is written only when the folder is new; its '*' also hides the
            // .gitignore itself.
            if (sp.isNotEmpty()) cmds.add(if (temp)
                "[ -d ${sq(sp)} ] || { mkdir -p -- ${sq(sp)} && printf '*\\n' > ${sq("$sp/.gitignore")}; }"
            else "mkdir -p -- ${sq(sp)}")
            for (item in items) {
                val chunks = item.b64.chunked(chunkLen)
                // The first slice truncates with '>', later ones append with '>>'.
                chunks.forEachIndexed { j, c -> cmds.add("printf '%s' ${sq(c)} | base64 -d ${if (j == 0) ">" else ">>"} ${sq(item.path)}") }
                // size check: catches an interrupted transfer
                item.bytes?.let { cmds.add("[ \"$(stat -c %s -- ${sq(item.path)})\" = \"${it.size}\" ] && echo OCR_OK") }
            }
            val out = runShell(dir, cmds) { done -> onProgress((done.toFloat() / cmds.size).coerceAtMost(1f)) }
            val expect = cmds.count { it.endsWith("echo OCR_OK") }
            // split yields one more part than there are markers, so "OCR_OK\nOCR_OK" counts 2;
            // with 3 size checks that throws. Blank output skips the check entirely.
            if (out.isNotBlank() && out.split("OCR_OK").size - 1 < expect) {
                throw ApiException(0, "Upload didn't finish correctly — please try again")
            }
            }
        }
        val msg = buildString {
            append(if (text.isBlank()) "I uploaded these files." else text)
            if (temp) append("\n\n[Files uploaded into the project's temporary drop folder — ") else append("\n\n[Files uploaded into the project — ")
            append(items.joinToString(", ") { "`${it.path}`" })
            if (temp) append(". Use them from there. `$sp/` is only a drop folder (git ignores it): when a file belongs in the project, move or copy it to the right place yourself")
            append("]")
        }
        // images go along so the agent can look at them
        sendPrompt(id, dir, msg, model, agent,
            files.filter { it.mime.startsWith("image/") && it.url.isNotEmpty() }.map { it.copy(source = null) })
    }

}
