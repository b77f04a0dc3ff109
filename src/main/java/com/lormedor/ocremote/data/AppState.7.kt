package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-wide state: the active connection, the known sessions, pending permissions and
 * questions, and per-session live activity.
 */
class AppState(val app: App) {
    private val cacheRepo    = CacheRepository(CacheDb.get(app).cacheDao())
    /** Session ids whose activity is not tracked. */
    private val helperIds = mutableSetOf<String>()

    val connection = MutableStateFlow<ConnectionManager?>(null)
    val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())
    /** Pending AI questions, keyed by id. */
    val questions = MutableStateFlow<Map<String, QuestionReq>>(emptyMap())
    /** Which question ids are currently opened from Pending Actions. */
    val openQuestions = MutableStateFlow<Set<String>>(emptySet())
    val view = MutableStateFlow<AppView>(AppView.Sessions)
    /** Process-wide option registry used to derive AI-response previews. */
    val questionIntel = QuestionIntelRegistry()
    val notices = MutableSharedFlow<Notice>(extraBufferCapacity = 32)

    /** Global staleness indicator shown in the session list header. */
    val syncStale = MutableStateFlow<StaleInfo?>(null)

    private val lastEventId = MutableStateFlow<Long?>(null)

    val connected = connection.map { it != null }
        .stateIn(app.scope, SharingStarted.Eagerly, false)

    val dismissedIds = MutableStateFlow<Set<String>>(emptySet())
    val seenPermissionIds = mutableSetOf<String>()
    /** Per-session live activity derived from the event stream. */
    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())
    val detectedProjects = MutableStateFlow<List<DetectedProject>>(emptyList())
    private val expandedDirGroups = MutableStateFlow<Set<String>>(emptySet())
    private var autoManageKey: String? = null
    private var autoManageDir: String? = null

    /** Scroll-to-bottom signal for the active transcript. */
    val scrollToBottomSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 0)
    val modelReloadSignal = MutableSharedFlow<String>(extraBufferCapacity = 1)

    private val questionIntelJobs = mutableMapOf<String, Job>()
    private var lastActiveSessionId: String? = null
    var projectHints = mutableMapOf<String, String>() // hintKey -> pathKey
    private val autoDetectedProjects = mutableSetOf<String>()

    /**
     * Throws IllegalStateException while no connection is set.
     */
    val api: OpenCodeApi get() = connection.value?.api
        ?: throw IllegalStateException("not connected")
    val client: OpenCodeClient get() = connection.value?.client
        ?: throw IllegalStateException("not connected")

    suspend fun dismissQuestion(req: QuestionReq) {
        // The server rejection runs first; if it throws, the question stays in the local map.
        api.rejectQuestion(req)
        removeQuestion(req.id)
    }

    private fun removePermission(id: String) {
        if (permissions.value.containsKey(id)) {
            permissions.update { it - id }
        }
        // The Resolved notice is sent even when the id was not held here. tryEmit never suspends;
        // when the 32 buffered slots are full it returns false and the notice is lost.
        notices.tryEmit(Notice.Resolved(id))
    }

    private fun removeQuestion(id: String) {
        if (questions.value.containsKey(id)) {
            questions.update { it - id }
        }
        notices.tryEmit(Notice.Resolved(id))
    }

    /**
     * Gives a session with a default title one derived from [prompt], then after a delay
     * checks the server's title: a still-default title is renamed to ours, a custom one only
     * gets [suffix] appended when it lacks it.
     */
    private fun autoTitle(id: String, dir: String, prompt: String, suffix: String = "") {
        // A session that is not known locally counts as having the default title.
        val current = sessions.value[id]?.title ?: "New session"
        if (!isDefaultTitle(current) || prompt.isBlank()) return
        // The cap is 48 characters without a suffix and 40 with one, so for example an 8-character
        // suffix still gives a 48-character title.
        val mine = titleFromPrompt(prompt, if (suffix.isEmpty()) 48 else 40) + suffix
        sessions.value[id]?.let { upsertSession(it.copy(title = mine)) }
        app.scope.launch {
            // Waits 12 s before asking the server, so a title the server sets in the meantime wins
            // over ours; a fetch failure ends the check with no retry.
            delay(12000L)
            val server = runCatching { api.session(id, dir) }.getOrNull() ?: return@launch
            if (!isDefaultTitle(server.title)) {
                if (suffix.isNotEmpty() && !server.title.endsWith(suffix)) {
                    val withAgent = server.title.take(40) + suffix
                    // A failed rename is ignored, and the local title is still changed.
                    runCatching { api.renameSession(id, dir, withAgent) }
                    sessions.value[id]?.let { upsertSession(it.copy(title = withAgent)) }
                }
                return@launch
            }
            runCatching { api.renameSession(id, dir, mine) }
            sessions.value[id]?.let { upsertSession(it.copy(title = mine)) }
        }
    }

    private inline fun trackActivity(sid: String, f: (Activity) -> Activity) {
        // Helper sessions and blank ids never get an activity entry.
        if (sid in helperIds) return
        if (sid.isBlank()) return
        activity.update { cur ->
            val current = cur[sid] ?: Activity(sid)
            cur + (sid to f(current).copy(updatedAt = System.currentTimeMillis()))
        }
    }

    private fun onActivityPart(part: Part) {
        when (part) {
            is Part.Tool -> trackActivity(part.sessionId) { a ->
                // Replace any earlier state of this tool call, keep the latest 40 steps.
                val steps = a.steps.filter { it.id != part.id } + part
                a.copy(steps = steps.sortedBy { it.start }.takeLast(40), phase = "tool")
            }
            is Part.Reasoning -> if (part.end == null) {
                trackActivity(part.sessionId) { it.copy(phase = "thinking") }
            }
            is Part.Text -> if (!part.synthetic && part.text.isNotEmpty()) {
                // Skips the update when the phase is already "writing", so each streamed text
                // chunk does not rewrite the map or refresh updatedAt.
                if (activity.value[part.sessionId]?.phase != "writing") {
                    trackActivity(part.sessionId) { it.copy(phase = "writing") }
                }
            }
            else -> Unit
        }
    }

    fun childrenOf(id: String): List<SessionInfo> =
        sessions.value.values.filter { it.parentId == id }.sortedBy { it.created }
}
