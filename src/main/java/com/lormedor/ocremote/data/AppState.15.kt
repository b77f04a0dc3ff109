package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

class AppState(val app: App) {
    private val threads = HashMap<String, SessionThread>()

    // Refreshes everything, then reloads observed threads and marks unobserved ones stale.
    private fun resync() {
        app.scope.launch {
            // A failing refresh is swallowed, so threads are still reloaded or marked stale
            // afterwards.
            runCatching { refreshAll() }
            threads.values.forEach { t ->
                if (t.observers > 0) {
                    val dir = dirOf(t.id, null)
                    // An observed thread with a blank directory is skipped: neither reloaded nor
                    // marked stale.
                    if (dir.isNotBlank()) {
                        reloadThread(t.id, dir)
                    }
                } else {
                    t.stale = true
                }
            }
        }
    }

    private data class Sent(
        val dir: String,
        val text: String,
        val model: ModelRef?,
        val agent: String?,
        val files: List<OutFile>,
        val at: Long,
        var retried: Boolean = false,
    )
}
