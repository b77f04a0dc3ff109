package com.lormedor.ocremote.data

class AppState {

    // Isolate a folder, then dispose the instance so a fresh one picks up the isolated state,
    // and refresh everything.
    suspend fun isolate(dir: String) {
        if (onComputer) {
            // The server's link endpoint performs the isolation itself.
            api.link("isolate", dir)
            // Dispose and refresh failures are swallowed so an isolation that already succeeded
            // isn't reported as failed.
            runCatching { api.disposeInstance(dir) }
            runCatching { refreshAll() }
        } else {
            val out = runShell(dir, listOf("${isolateCmd(dir)} && echo OCR_DONE"))
            runCatching { api.disposeInstance(dir) }
            // OCR_DONE is only echoed when the isolate command exited successfully; isIsolated()
            // is the fallback for when the shell output was lost.
            if (!out.contains("OCR_DONE") && !isIsolated(dir)) {
                // Shell output is trimmed and capped at 300 characters; empty output leaves the
                // message with no colon suffix.
                throw ApiException(0, "Couldn't isolate the folder" + out.trim().take(300).let { if (it.isEmpty()) "" else ": $it" })
            }
            runCatching { refreshAll() }
        }
    }
}
