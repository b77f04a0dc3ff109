package com.lormedor.ocremote.cloud

import android.os.Build
import com.lormedor.ocremote.App
import com.lormedor.ocremote.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap

/**
 * Cloud-side diagnostics. The crash handler writes the last uncaught crash to
 * disk SYNCHRONOUSLY (and chains to the previous handler so the normal system
 * crash handling stays intact). Reporting it to the cloud is deferred to the
 * NEXT launch ([flushCrash]). [report] covers caught errors, rate-limited per
 * kind and message.
 */
object Diag {
    private val sent = ConcurrentHashMap<String, Long>()

    private fun crashFile(app: App): File = File(app.filesDir, "last-crash.txt")

    /** Install the process-wide uncaught-exception handler. Local only — never
     *  posts to the network here. */
    fun install(app: App) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                crashFile(app).writeText(
                    "${e.javaClass.simpleName}: ${e.message ?: ""}\n[thread ${t.name}]\n$sw"
                        .take(7000)
                )
            }
            // The crash text is written before chaining, so it reaches disk even if the previous
            // handler ends the process.
            prev?.uncaughtException(t, e)
        }
    }

    /** On a normal launch: if the last run crashed and a user is signed in,
     *  report that crash, then clear it. No-op otherwise. */
    fun flushCrash() {
        val app = App.instance
        val f = crashFile(app)
        if (!f.exists() || !app.cloud.signedIn) return
        val text = runCatching { f.readText() }.getOrNull().orEmpty()
        // Deleted before reporting, so a crash is reported at most once even if the send fails.
        runCatching { f.delete() }
        if (text.isNotBlank()) {
            report("crash", text.lineSequence().firstOrNull().orEmpty().ifBlank { "The app crashed" }, text)
        }
    }

    /** Best-effort report of a caught error. Skipped unless the cloud is enabled
     *  and a user is signed in; rate-limited to once per (kind+message) per
     *  10 min. Fire-and-forget on IO, never throws. */
    fun report(kind: String, message: String, detail: String = "") {
        val app = App.instance
        if (!CloudConfig.enabled || !app.cloud.signedIn) return
        // Messages that share their first 120 characters share one rate limit.
        val key = "$kind:${message.take(120)}"
        val now = System.currentTimeMillis()
        // A key never sent reads as 0, so its first report always passes; repeats within 10
        // minutes are dropped.
        if (now - (sent[key] ?: 0L) < 10 * 60_000L) return
        sent.entries.removeAll { now - it.value > 60 * 60_000L } // bound the map
        // Past 30 live keys, new reports are dropped without being recorded until older entries
        // age past an hour.
        if (sent.size > 30) return // hard cap on tracked keys
        sent[key] = now
        app.scope.launch(Dispatchers.IO) {
            runCatching {
                app.cloud.diag(
                    kind.take(40),
                    message.take(500),
                    detail.take(6000),
                    BuildConfig.VERSION_NAME,
                    "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
                )
            }
        }
    }
}
