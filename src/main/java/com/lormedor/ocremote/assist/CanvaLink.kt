package com.lormedor.ocremote.assist

import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalServerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Drives the Canva MCP connector from a button press. Connecting is a one-shot run of
 * `opencode mcp auth canva` inside the local runtime, which does the sign-in and stores the
 * tokens itself; this object only streams its output into [state] and checks the connector
 * afterwards. Disconnecting runs `opencode mcp logout canva`.
 */
object CanvaLink {
    /**
     * Working carries the latest status line to show; Failed carries up to the last four output
     * lines, or the exit code when there were none.
     */
    sealed interface State {
        data object Off : State
        data class Working(val line: String) : State

        data object Connected : State

        data class Failed(val message: String) : State
    }

    val state = MutableStateFlow<State>(State.Off)
    private var job: Job? = null

    fun refresh() {
        // Leaves a running connect or disconnect alone so its progress line isn't replaced by Off
        // or Connected.
        if (state.value is State.Working) return
        // `enabled` tracks "the user wants Canva", not the credential -- so the error recovery that
        // clears it on a failed connect always wins over a connector that still holds old tokens.
        val app = App.instance
        state.value =
            if (app.store.canvaEnabled && app.local.installed && app.local.canvaSignedIn()
            ) {
                State.Connected
            } else {
                State.Off
            }
    }

    fun connect() {
        val app = App.instance
        // The job is shared with disconnect, so a connect press is also ignored while a disconnect
        // is still running.
        if (job?.isActive == true || !app.local.installed) return
        job =
            app.scope.launch {
                val rt = app.local
                // A stale URL from the previous attempt must not show on screen.
                ToolServer.pendingUrl.value = null
                state.value = State.Working("Preparing…")

                // Enable the connector in the assistant config before the sign-in runs.
                app.store.canvaEnabled = true
                // A failed config write is swallowed; the sign-in still runs, and the connector
                // check afterwards decides the outcome.
                withContext(Dispatchers.IO) {
                    runCatching {
                        rt.applyAssistantConfig(
                            app.store.assistantEnabled,
                            app.store.localPassword(),
                            true,
                        )
                    }
                }
                // Collects every non-empty cleaned line of the run for the failure message.
                val tail = mutableListOf<String>()
                state.value = State.Working("Opening Canva's sign-in page…")

                // No timeout: the consent page may need the user to log in by hand.
                val code =
                    try {
                        rt.runScript(
                            script =
                                """
                                export HOME=/root
                                export OPENCODE_DISABLE_AUTOUPDATE=1
                                export PATH=/usr/local/bin:${'$'}PATH
                                cd /root
                                opencode mcp auth canva 2>&1
                                """.trimIndent() + "\n",
                            onLine = { raw ->
                                val clean = ansi.replace(raw, "").trim()
                                if (clean.isNotEmpty()) {
                                    tail += clean
                                    // First canva URL on stdout wins. Deliberately not pinned to
                                    // https://mcp.canva.com.
                                    val url = link.find(clean)?.value
                                    // The pendingUrl null check means only the first Canva link of
                                    // a run is published. It is cleared before the run and again
                                    // after the command exits, so a link never carries over to the
                                    // next attempt.
                                    if (url != null && ToolServer.pendingUrl.value == null && url.contains("canva")) {
                                        ToolServer.pendingUrl.value = url
                                    }
                                    // Lines over 90 characters get a fixed message instead, so a
                                    // long link or log line doesn't flood the status.
                                    state.value = State.Working(if (clean.length > 90) "Waiting for you to approve in the browser…" else clean)
                                }
                            },
                        )
                    } catch (e: Exception) {
                        -1
                    }

                // Once the command has exited, the sign-in link is dead.
                ToolServer.pendingUrl.value = null

                // The auth command does its own storing; exit 0 only means it finished the dance.
                // Observing the connector is the truth -- including the case where the command
                // "failed" but a token landed anyway.
                val authorized = withContext(Dispatchers.IO) { rt.canvaSignedIn() }
                if (authorized) {
                    state.value = State.Connected
                    // Picking up the connector needs a server restart.
                    LocalServerService.restart(app)
                    // Returning here skips the rollback below, which must run only when no token
                    // was observed.
                    return@launch
                }

                // Rolls back the enable done before sign-in, so a failed connect leaves the
                // connector out of the config.
                app.store.canvaEnabled = false
                withContext(Dispatchers.IO) {
                    runCatching {
                        rt.applyAssistantConfig(
                            app.store.assistantEnabled,
                            app.store.localPassword(),
                            false,
                        )
                    }
                }

                // The last lines of the command's output are the only detail there is.
                val out = tail.takeLast(4).joinToString("\n").take(400)
                // Only the last four lines are kept, cut to 400 characters. A code of -1 means
                // runScript itself threw.
                state.value =
                    State.Failed(
                        if (out.isBlank()) "Canva sign-in didn't finish (exit $code)" else out,
                    )
            }
    }

    fun cancel() {
        val app = App.instance
        // Kills the sign-in command inside the userland; the connect job is not cancelled and
        // finishes through its normal path once the command exits.
        app.scope.launch(Dispatchers.IO) {
            runCatching {
                // `|| true` makes the command succeed even when no sign-in process matched.
                app.local.command(listOf("/bin/sh", "-c", "pkill -f 'opencode mcp auth' || true"))
                    .start().waitFor()
            }
        }
    }

    fun disconnect() {
        val app = App.instance
        // Don't interrupt a sign-in or disconnect in flight.
        if (job?.isActive == true) return
        job =
            app.scope.launch {
                state.value = State.Working("Disconnecting…")
                // A failed logout is ignored; the enable flag and config are cleared either way.
                runCatching {
                    app.local.runScript(
                        """
                        export HOME=/root
                        export PATH=/usr/local/bin:${'$'}PATH
                        opencode mcp logout canva 2>&1 || true
                        """.trimIndent() + "\n",
                    )
                }
                app.store.canvaEnabled = false
                withContext(Dispatchers.IO) {
                    runCatching {
                        app.local.applyAssistantConfig(
                            app.store.assistantEnabled,
                            app.store.localPassword(),
                            false,
                        )
                    }
                }
                state.value = State.Off
                // Restart so the server drops the Canva tools.
                LocalServerService.restart(app)
            }
    }

    // Strips terminal escape sequences from the command's output.
    private val ansi = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

    // Any https link on an output line; filtered for Canva where it's used.
    private val link = Regex("https://[^\\s\"']+")
}
