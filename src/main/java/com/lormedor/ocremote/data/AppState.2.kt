package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalServerService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppState(val app: App) {

    // OpenCode Go usage, and the last error from fetching it.
    val goUsage = MutableStateFlow<GoUsage?>(null)
    val goUsageError = MutableStateFlow<String?>(null)

    /**
     * Rescue replies the agent server running on this phone cut off: an aborted but completed
     * assistant message, created around the user's last send, that wrote nothing and spent no
     * output tokens. Restarts the local server, waits for it and the event stream, and sends the
     * user's message again. A second cut-off gives up with a note in the thread instead.
     *
     * Skipped when the user pressed stop, and when OpenCode runs on a computer.
     */
    private fun maybeRecover(m: MessageInfo) {
        if (m.isUser || !m.aborted || m.completed == null) return
        // Messages already marked are skipped, so repeated updates of the same message never
        // trigger a second rescue.
        if (m.id in interrupted.value) return
        val sid = m.sessionId
        val sent = lastSent[sid] ?: return
        // A reply created up to 2s before the send still counts as an answer to it. For example, a
        // send at 10_000 matches a reply created at 8_500, but not one created at 7_999.
        if (m.created + 2_000 < sent.at) return
        if ((userStopAt[sid] ?: 0L) >= sent.at) return     // the user hit stop — that's their call to make
        if (!app.usingLocal || onComputer) return

        // Did the cut-off attempt write anything? Text, tool output or spent output tokens mean a
        // reply came through, so it isn't sent again.
        val thread = threads[sid]?.messages?.value
        val said = thread?.find { it.info.id == m.id }?.parts?.any { p ->
            (p is Part.Text && p.text.isNotBlank()) || p is Part.Tool
        } == true
        if (said || (m.tokens?.output ?: 0L) > 0L) return

        if (sent.retried) {
            interrupted.update { it + (m.id to "Cut off again by the agent server on this phone. Close PocketCrew and open it again.") }
            notices.tryEmit(Notice.Failed(sid, sent.dir, titleOf(sid), "The agent server on this phone keeps stopping replies. Close PocketCrew and open it again."))
            return
        }
        // This is set before the relaunch, so a cut-off of the resent message takes the give-up
        // branch above. Each send gets one retry.
        sent.retried = true
        interrupted.update { it + (m.id to "Cut off by the agent server on this phone (it had been idle) — restarted it and sent your message again.") }
        recovering.update { it + sid }
        app.scope.launch {
            try {
                // Restart the local server, then wait up to 90s for it to run and answer healthy.
                LocalServerService.restart(app)
                delay(2_000)
                val pw = app.store.localPassword()
                val until = System.currentTimeMillis() + 90_000
                // When 90s pass without a healthy server, the loop ends and the resend is still
                // attempted.
                while (System.currentTimeMillis() < until && !(LocalServerService.state.value == LocalServerService.State.Running && LocalServerService.healthy(pw))) delay(1_000)
                // Reconnect the event stream, trying for up to 15s.
                val linkUntil = System.currentTimeMillis() + 15_000
                // The event stream is restarted every 2s until it reports Live.
                while (System.currentTimeMillis() < linkUntil && app.events.state.value != EventStream.State.Live) { app.events.restart(); delay(2_000) }
                // A failed refresh doesn't stop the resend.
                runCatching { refreshAll() }
                runCatching {
                    api.promptAsync(sid, sent.dir, sent.text, sent.model, sent.agent, sent.files, constraint = systemFor(sent.dir))
                }.onSuccess {
                    setStatus(sid, "busy", sent.dir)
                }.onFailure {
                    notices.tryEmit(Notice.Failed(sid, sent.dir, titleOf(sid), "Couldn't send again: ${it.message ?: "the agent server did not answer"}"))
                }
            } finally {
                // This runs even when the restart or a wait throws, so the session never stays
                // marked as recovering.
                recovering.update { it - sid }
            }
        }
    }

    /** sessionId -> Activity. */
    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())

}
