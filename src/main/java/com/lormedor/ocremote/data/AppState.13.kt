package com.lormedor.ocremote.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppState {

    /** Sessions keyed by id. Helper sessions are excluded — see [isHelper]. */
    private val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    /** sid -> last status type ("busy"|"retry"|"idle"). */
    private val statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    /** sid -> current activity. Its phase is cleared on idle. */
    private val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())

    private val notices = MutableSharedFlow<Notice>(extraBufferCapacity = 32)

    /** Ids of helper sessions; their status updates are ignored. */
    private val helperIds: MutableSet<String> = mutableSetOf()

    /** epoch ms at which each session's current busy cycle began. Cleared on idle. */
    private val busySince = HashMap<String, Long>()

    /** Stores a session, keeping a known title when the update only carries a default one. */
    internal fun upsertSession(s: SessionInfo) {
        if (s.id.isBlank() || isHelper(s)) return
        sessions.update { cur ->
            val prev = cur[s.id]
            // An update carrying a default title keeps the stored non-default one.
            val keep = if (prev != null && isDefaultTitle(s.title) && !isDefaultTitle(prev.title)) {
                s.copy(title = prev.title)
            } else {
                s
            }
            cur + (s.id to keep)
        }
    }

    fun setStatus(sid: String, type: String, dir: String?) {
        if (sid in helperIds) return
        val prev = statuses.value[sid]
        // Repeated statuses stop here, so a second "idle" never reports Finished twice and a
        // repeated "busy" keeps its start time.
        if (prev == type) return
        statuses.update { it + (sid to type) }
        val now = System.currentTimeMillis()
        // Only a start from a non-busy state stamps the time, so retry→busy keeps the original
        // start and one cycle spans its retries.
        if (type == "busy" && prev != "busy" && prev != "retry") {
            busySince[sid] = now
        }
        if (type == "idle") {
            val a = activity.value[sid]
            if (a != null && a.phase.isNotEmpty()) {
                activity.update { it + (sid to a.copy(phase = "")) }
            }
        }
        // A busy cycle just ended: report it as finished.
        if (type == "idle" && (prev == "busy" || prev == "retry")) {
            busySince.remove(sid)
            // tryEmit never suspends. With no collector, or the 32-slot buffer full, the notice is
            // dropped.
            notices.tryEmit(Notice.Finished(sid, dirOf(sid, dir), titleOf(sid)))
        }
    }

    fun busySince(sid: String): Long? = busySince[sid]
}
