package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Application state and server event routing.
class AppState {
    private val app = App.get
    val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    val status = MutableStateFlow<Map<String, String>>(emptyMap())
    val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())
    val questions = MutableStateFlow<Map<String, QuestionReq>>(emptyMap())
    val diffs = MutableStateFlow<Map<String, List<FileDiff>>>(emptyMap())
    val todos = MutableStateFlow<Map<String, List<Todo>>>(emptyMap())
    /**
     * With 32 slots of extra buffer, tryEmit fails and drops the notice once 32 notices are still
     * waiting for a slow collector; emit suspends instead.
     */
    val notices = MutableSharedFlow<Notice>(extraBufferCapacity = 32)
    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())
    private val threads = HashMap<String, SessionThread>()
    private val helperIds = HashSet<String>()
    private var droppedJob: Job? = null

    private var unsubscribers = mutableListOf<() -> Unit>()
    private var activityJob: Job? = null

    fun start(selfTitle: String?, helperIds: Set<String>) {
        // Drops listeners from an earlier start so a repeated start does not register onChange
        // twice.
        unsubscribe()
        // Helper ids are added to the existing set, never replaced, so ids from earlier starts
        // stay hidden.
        this.helperIds += helperIds
        syncBackend()
        unsubscribers += BackendStore.get(app).onChange { syncBackend() }
        activityJob?.cancel()
        activityJob = app.scope.launch {
            // When the last backend is removed, per-session activity is cleared so it is not shown
            // for a backend that is gone.
            BackendStore.get(app).backends.collect { if (it.isEmpty()) clearActivity() }
        }
    }

    private var backendStates = mutableMapOf<String, BackendState>()
    private fun syncBackend() {
        val store = BackendStore.get(app)
        // Only backends without a stored state count as fresh, so repeated onChange calls set each
        // backend up once.
        val fresh = store.backends.value
            .filter { it.id !in backendStates }.associateWith { store.state(it) }
            .onEach { backendStates[it.key.id] = it.value }
        if (fresh.isNotEmpty()) {
            setupThreads(fresh)
            if (activeScope == BackendStore.ALL_ID) for ((_, bs) in fresh) app.scope.launch {
                syncBackendTodos(bs)
            }
        }
        syncCommands()
    }

    private fun setupThreads(bs: Map<Backend, BackendState>) {
        // Every new client is started before any session thread is created for it.
        for ((backend, state) in bs) state.client.start()
        for ((backend, state) in bs) {
            for (s in state.allSessions.value) {
                // Child sessions never get their own thread.
                if (s.isChild) continue
                threads[s.id] = SessionThread(state, s.id, app.scope).also { it.start() }
            }
        }
        app.scope.launch {
            // new sessions appear in allSessions; start their threads
            for (backend in bs.keys) {
                val state = BackendStore.get(app).state(backend) ?: continue
                state.allSessions.collect { list ->
                    for (s in list) {
                        // Sessions that already have a thread are skipped, so each id gets at most
                        // one.
                        if (s.isChild || threads.containsKey(s.id)) continue
                        val t = SessionThread(state, s.id, app.scope); t.start(); threads[s.id] = t
                    }
                }
            }
        }
    }
    /** Shared selected directory ("" = all) for the active scope. */
    private var selectedDir = ""

    /** Clears the selected directory when no visible session uses it any more. */
    fun rebuildProjects() {
        // Child and helper sessions do not count as using a directory.
        val all = sessions.value.values.filter { !it.isChild && !helperIds.contains(it.id) }
        if (selectedDir.isNotEmpty() && all.none { it.directory == selectedDir }) selectDirectory("")
    }

    /** Set the directory for the active scope, then refetch. */
    fun selectDirectory(dir: String) {
        selectedDir = dir
        app.scope.launch {
            // Cleared before the refetch so data from the previous directory is not shown under
            // the new one.
            todos.value = emptyMap()
            activity.value = emptyMap()
            val store = BackendStore.get(app)
            store.backends.value.forEach { syncBackend(it); syncTodos(it) }
        }
    }

    /** Directory whose repo the active scope is showing (else the system fallback). */
    fun directory(fallback: () -> String): String =
        if (selectedDir.isNotEmpty()) selectedDir else app.client.directory ?: fallback()

    /** Whether the session is a helper session rather than a real chat. */
    fun isHelper(id: String) = helperIds.contains(id)

    private fun maybeRecover(info: MessageInfo) {
        // Only an assistant message that has not completed can trigger recovery.
        if (info.role != "assistant" || info.parts?.completed != null) return
        if (status.value[info.sessionId] == "busy") return
        val id = info.sessionId
        if (helperIds.contains(id) || id.isBlank() || helperIds.contains(id)) return
        val dir = dirOf(id, null)
        val title = titleOf(id)
        // Marking the session busy first makes later updates return at the busy check, so one
        // stall gets one reload and one timer.
        setStatus(id, "busy", dir)
        app.scope.launch { reload(id) }
        // Report a stall only if the session is still busy with no activity after 10s.
        app.scope.launch {
            delay(10_000)
            if (status.value[id] == "busy" && activity.value[id]?.id == null) {
                notices.emit(Notice.Stalled(id, dir, title))
            }
        }
    }

    // MARK: events

    private suspend fun reload(sessionId: String) {
        val dir = dirOf(sessionId, null)
        upsertSession(client.session(sessionId, dir).data)
    }

    /**
     * An empty title shows as "Untitled"; an unknown session shows as "A session".
     */
    fun titleOf(id: String): String =
        sessions.value[id]?.title?.ifEmpty { "Untitled" } ?: "A session"

    /**
     * Precedence: the session's own directory, then the caller's fallback, then "" in the
     * all-backends scope, else the client directory or "".
     */
    private fun dirOf(id: String, fallback: String?): String =
        sessions.value[id]?.directory ?: fallback
            ?: if (activeScope == BackendStore.ALL_ID) "" else client.directory ?: ""

    fun handle(e: EventStream.Event) {
        val p = e.props
        when (e.type) {
            "message.updated" -> p.o("info")?.let {
                val info = MessageInfo.parse(it)
                threads[info.sessionId]?.upsertInfo(info)
                maybeRecover(info)
                // User messages and helper or blank sessions leave activity untouched.
                if (!info.isUser && info.sessionId.isNotBlank() && !helperIds.contains(info.sessionId)) {
                    activity.update { m ->
                        val cur = m[info.sessionId] ?: Activity(info.sessionId)
                        // maxOf keeps tokensOut and cost from going down when an older update
                        // arrives; a completed message clears the phase.
                        m + (info.sessionId to cur.copy(
                            agent = info.agent ?: cur.agent,
                            modelId = info.modelId ?: cur.modelId,
                            phase = if (info.completed != null) "" else cur.phase,
                            tokensOut = maxOf(cur.tokensOut, info.tokens?.output ?: 0L),
                            cost = maxOf(cur.cost, info.cost),
                            updatedAt = System.currentTimeMillis(),
                        ))
                    }
                }
            }
            "message.part.updated" -> p.o("part")?.let {
                val part = Part.parse(it)
                onActivityPart(part)
                // Activity is updated even for sessions that have no thread.
                val thread = threads[part.sessionId] ?: return
                // An empty text part carrying a `delta` is appended as a delta;
                // any other part replaces the stored one.
                val d = p.s("delta")
                if (d != null && part is Part.Text && part.text.isEmpty()) {
                    thread.delta(part.messageId, part.id, "text", d)
                } else thread.upsertPart(part)
            }
            "message.removed" -> threads[p.s("sessionID")]?.removeMessage(p.s("messageID"))
            "message.part.removed" -> threads[p.s("sessionID")]?.removePart(p.s("messageID"), p.s("partID"))
            "message.part.delta" -> {
                val sid = p.s("sessionID") ?: return
                // Only sets the phase when none is set, so an existing phase is kept and repeated
                // deltas skip the update.
                if (activity.value[sid]?.phase.isNullOrEmpty() && !helperIds.contains(sid) && sid.isNotBlank()) {
                    activity.update { m ->
                        val cur = m[sid] ?: Activity(sid)
                        m + (sid to cur.copy(phase = "writing").copy(updatedAt = System.currentTimeMillis()))
                    }
                }
                threads[sid]?.delta(
                    p.s("messageID"), p.s("partID"),
                    p.s("field") ?: "text", p.s("delta") ?: ""
                )
            }
            "session.status" -> {
                val sid = p.s("sessionID") ?: return
                // A status without a type is treated as idle.
                setStatus(sid, p.o("status")?.s("type") ?: "idle", e.directory)
            }
            "session.idle" -> p.s("sessionID")?.let { setStatus(it, "idle", e.directory) }
            "session.diff" -> {
                val sid = p.s("sessionID") ?: return
                // Non-object entries are dropped; a missing array leaves the stored list as it
                // was.
                val list = p.a("diff")?.mapNotNull { d -> (d as? JsonObject)?.let { FileDiff.parse(it) } } ?: return
                diffs.update { it + (sid to list) }
            }
            "todo.updated" -> {
                val sid = p.s("sessionID") ?: return
                val list = p.a("todos")?.mapNotNull { t -> (t as? JsonObject)?.let { Todo.parse(it) } } ?: return
                todos.update { it + (sid to list) }
            }
            "question.asked" -> {
                var req = QuestionReq.parse(p, e.directory)
                req = req.copy(directory = req.directory ?: dirOf(req.sessionId, null))
                if (req.id.isBlank()) return
                // Checked before the update so a repeated ask updates the request without a second
                // notice.
                val new = questions.value[req.id] == null
                questions.update { it + (req.id to req) }
                if (new) notices.tryEmit(Notice.Question(req, req.directory ?: "", titleOf(req.sessionId)))
            }
            "question.replied", "question.rejected" ->
                (p.s("requestID") ?: p.s("id"))?.let { removeQuestion(it) }
            "session.created", "session.updated" -> p.o("info")?.let { upsertSession(SessionInfo.parse(it)) }
            "session.deleted" -> p.o("info")?.s("id")?.let { id ->
                sessions.update { it - id }
            }
            "session.error" -> {
                val sid = p.s("sessionID") ?: return
                if (helperIds.contains(sid)) return
                val err = p.o("error")
                // An aborted message raises no failure notice.
                if (err != null && err.s("name") == "MessageAbortedError") return
                // Prefers the error's data message, then its name, then a generic text.
                val msg = err?.o("data")?.s("message") ?: err?.s("name") ?: "Something went wrong"
                notices.tryEmit(Notice.Failed(sid, dirOf(sid, e.directory), titleOf(sid), msg))
            }
            "permission.asked", "permission.updated" -> {
                var req = PermissionReq.parse(p, e.directory)
                req = req.copy(directory = req.directory ?: dirOf(req.sessionId, null))
                if (req.id.isBlank()) return
                val new = permissions.value[req.id] == null
                permissions.update { it + (req.id to req) }
                if (new) notices.tryEmit(Notice.Permission(req, req.directory ?: "", titleOf(req.sessionId)))
            }
            "permission.replied" ->
                (p.s("permissionID") ?: p.s("requestID") ?: p.s("id"))?.let { removePermission(it) }
            "client.connected" -> resync()
            "client.dropped" -> {
                // coalesce bursts
                if (droppedJob == null || droppedJob?.isActive != true) {
                    // A drop starts one 4s timer only if none is running; drops inside that window
                    // share its single resync.
                    droppedJob = app.scope.launch {
                        kotlinx.coroutines.delay(4000); resync()
                    }
                }
            }
        }
    }

}
