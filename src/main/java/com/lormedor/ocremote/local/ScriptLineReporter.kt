package com.lormedor.ocremote.local

/** Logs one line of script output and passes it on to the caller's callback. */
private class ScriptLineReporter(
    private val runtime: LocalRuntime,
    private val line: String,
    private val onLine: (String) -> Unit
) {
    fun report() {
        runtime.logLine(line)
        onLine(line)
    }
}
