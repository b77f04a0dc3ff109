package com.lormedor.ocremote.data

import android.util.Base64
import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import java.io.IOException
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal const val PAGE = 20
const val HELPER_TITLE = "⚙ Opencode Remote helper"
// Default folder for temporary uploads.
const val TEMP_UPLOADS = "_uploads"

/**
 * Each StateFlow holds a read-only value, so a change means assigning a new map or list; StateFlow
 * skips emitting a value equal to the current one.
 */
class AppState(val app: App) {

    /**
     * A getter rather than a stored field, so every access reads app.api again and a replaced
     * client is picked up without rebuilding this state.
     */
    internal val api: OpenCodeApi get() = app.api
    private var droppedJob: Job? = null

    // ── Projects ─────────────────────────────────────────────────────────────
    val projects = MutableStateFlow<List<ProjectInfo>>(emptyList())
    /**
     * Kept apart from projects so that an empty list can mean either "not fetched yet" or "fetched
     * and empty".
     */
    val projectsLoaded = MutableStateFlow(false)

    // ── Global sessions map (id → SessionInfo) ───────────────────────────────
    val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    val statuses = MutableStateFlow<Map<String, String>>(emptyMap()) // id → status
    val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())
    val questions = MutableStateFlow<Map<String, QuestionReq>>(emptyMap())

    // ── Per-session diffs & todos ────────────────────────────────────────────
    val diffs = MutableStateFlow<Map<String, List<FileDiff>>>(emptyMap())
    val todos = MutableStateFlow<Map<String, List<Todo>>>(emptyMap())

    // ── Per-project extra metadata keyed by path ─────────────────────────────
    val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())

    // ── Server info ──────────────────────────────────────────────────────────
    val serverVersion = MutableStateFlow<String?>(null)
    val homeDir = MutableStateFlow<String?>(null)

    /** One-shot notices. */
    val notices = MutableSharedFlow<Notice>(extraBufferCapacity = 64)

    // ── Send safety net ──────────────────────────────────────────────────────
    private val lastSent = ConcurrentHashMap<String, Sent>()

    /** Epoch-ms of the user's last explicit stop, per session. */
    private val userStopAt = ConcurrentHashMap<String, Long>()

    /** id → message of an interrupted session. */
    val interrupted = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Session ids with a recovery in flight. */
    val recovering = MutableStateFlow<Set<String>>(emptySet())

    /** id → last activity. */
    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())

    /** Go usage snapshot, null until fetched. */
    val goUsage = MutableStateFlow<GoUsage?>(null)
    /**
     * Null means no error is held, independent of whether goUsage has a snapshot.
     */
    val goUsageError = MutableStateFlow<String?>(null)

    /** parentID → session thread. */
    internal val threads = HashMap<String, SessionThread>()

    /** Known project directories, in insertion order. */
    private val knownDirs = LinkedHashSet<String>()

    /** Start time of a session's current busy run. */
    private val busySince = HashMap<String, Long>()

    /** ids of helper sessions. */
    private val helperIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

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
                    api.promptAsync(sid, sent.dir, sent.text, sent.model, sent.agent, sent.files, system = systemFor(sent.dir))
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

    suspend fun refreshGoUsage(keyOverride: String? = null): Boolean {
        // An explicit key wins over the stored one; with neither, nothing is changed.
        val key = keyOverride ?: app.store.goKey.value ?: return false
        return try {
            goUsage.value = api.goUsage(key)
            goUsageError.value = null
            true
        } catch (e: Exception) {
            // On failure the last good goUsage is kept alongside the error.
            goUsageError.value = e.message ?: "Couldn't load usage"
            false
        }
    }

    /**
     * Creates the thread on first request and returns the same one afterwards.
     */
    fun thread(id: String): SessionThread = threads.getOrPut(id) { SessionThread(id) }

    /**
     * serverVersion, homeDir and the Go usage fields survive this reset.
     */
    fun clear() {
        activity.value = emptyMap()
        projects.value = emptyList()
        projectsLoaded.value = false
        sessions.value = emptyMap()
        statuses.value = emptyMap()
        permissions.value = emptyMap()
        questions.value = emptyMap()
        diffs.value = emptyMap()
        todos.value = emptyMap()
        meta.value = emptyMap()
        threads.clear()
        knownDirs.clear()
        busySince.clear()
        isolatedDirs.clear()
    }

    fun titleOf(id: String): String = sessions.value[id]?.title ?: "Session"

    /**
     * The directory of session [id] when known and not blank; otherwise [fallback], or "" when
     * that is null too.
     */
    private fun dirOf(id: String, fallback: String?): String {
        sessions.value[id]?.directory?.takeIf { it.isNotBlank() }?.let { return it }
        return fallback ?: ""
    }

    // ── Loading ────────────────────────────────────────────────────────────────────────────

    /** Reload home dir, projects, server version and the sessions of every known directory. */
    suspend fun refreshAll() {
        // Resolve the home folder first; keep the previous value if the call fails.
        val cwd = runCatching { api.path() }.getOrNull()
        cwd?.home?.let { homeDir.value = it }
        // The root or global project is shown under the current directory (or home).
        runCatching { api.projects() }.getOrNull()?.map { project ->
            if (project.worktree == "/" || project.id == "global") {
                val dir = cwd?.directory ?: cwd?.home ?: "/"
                // Example: directory null and home "/u" gives dir "/u" named "Home"; both null
                // gives "/". The distinctBy below keeps the first entry per dir, before ranking.
                project.copy(dir = dir, name = if (dir == cwd?.home) "Home" else baseName(dir))
            } else project
        }
            ?.distinctBy { it.dir }
            ?.sortedWith(ProjectsByUpdatedDescending())
            ?.let { projects.value = it }
        // Set even when the project fetch failed, so true means "attempted", not "succeeded".
        projectsLoaded.value = true
        // Fetched only while unknown and not wrapped in runCatching, so a failure here propagates
        // and skips the directory refresh below.
        if (serverVersion.value == null) serverVersion.value = api.version()
        // Refresh every known directory concurrently.
        val projDirs = (projects.value.map { it.dir } + knownDirs).distinct()
        // Returns only after every child finishes; a failing directory doesn't stop the others.
        coroutineScope { launchRefreshes(this@AppState, projDirs) }
    }

    /** The Retry of "Can't reach the server": reload everything; the stream's state shows a failure. */
    suspend fun restartSession() { runCatching { refreshAll() } }

    /** Registers [dir] as known and refreshes its data. */
    suspend fun refreshDir(dir: String) {
        // Recorded before fetching, so a directory whose refresh fails is still retried by
        // refreshAll.
        knownDirs.add(dir)
        // Three concurrent requests.
        coroutineScope {
            launch { updateDirSessions(dir); reconcileDirStatus(dir) }
            launch { refreshPendingFor(dir) }
            launch { reloadMeta(this@AppState, dir) }
        }
    }

    suspend fun refreshPending(dir: String) {
        // Only this directory's entries are replaced; a failed fetch keeps the previous ones.
        runCatching { api.pendingPermissions(dir) }.onSuccess { list ->
            permissions.update { prev -> prev.filterValues { it.directory != dir } + list.associateBy { it.id } }
        }
        runCatching { api.pendingQuestions(dir) }.onSuccess { list ->
            questions.update { prev -> prev.filterValues { it.directory != dir } + list.associateBy { it.id } }
        }
    }

    suspend fun openSession(id: String, dir: String) {
        knownDirs.add(dir)
        coroutineScope {
            launch { loadSessionInto(this@AppState, id, dir) }
            launch { refreshPendingQuietly(this@AppState, dir) }
            launch { reloadMeta(this@AppState, dir) }
            launch { loadSessionStatus(dir, id) }
            val t = thread(id)
            if (!(t.loaded.value && !t.stale)) reloadThread(id, dir)
        }
    }

    suspend fun loadMeta(dir: String, force: Boolean = false) {
        // A cached entry whose providers are null is fetched again.
        if (!force && meta.value[dir]?.providers != null) return
        var providers: ProvidersInfo? = null
        var a: List<AgentInfo> = emptyList()
        var c: List<CommandInfo> = emptyList()
        coroutineScope {
            loadMetaJobs(this@AppState, dir,
                { providers = it },
                { a = it },
                { c = it },
            )
        }
        // Written only after coroutineScope has waited for every part.
        meta.update { it + (dir to DirMeta(providers, a, c)) }
    }

    suspend fun reloadThread(id: String, dir: String) {
        val t = thread(id)
        try {
            val list = api.messages(id, dir, t.limit)
            // A full page may mean more exist; with limit 50, 50 returned sets hasMore.
            t.hasMore.value = list.size >= t.limit
            t.setAll(list)
        } catch (e: Exception) {
            // On failure the current messages and hasMore stay unchanged.
            t.error.value = e.message ?: "Couldn't load messages"
        }
    }

    // Returns null when the status could not be fetched, otherwise whether the session is idle.
    suspend fun confirmIdle(id: String, dir: String): Boolean? {
        val st = runCatching { api.sessionStatus(dir) }.getOrNull() ?: return null
        // A session missing from the status map counts as idle, so it gets its status set and its
        // thread reloaded.
        val type = st[id] ?: "idle"
        setStatus(id, type, dir)
        if (type != "idle") return false
        reloadThread(id, dir)
        return true
    }

    /** Fetch older messages by asking for 20 more than the current limit. */
    suspend fun loadOlder(id: String, dir: String?) {
        val t = thread(id)
        // Only one page load at a time, and none once the server has returned a short page.
        if (!t.hasMore.value || t.loadingMore.value) return
        t.loadingMore.value = true
        try {
            val want = t.limit + PAGE
            val more = api.messages(id, dir, want)
            // The limit grows only after a successful fetch, so a failed load retries the same
            // size next time.
            t.limit = want
            // A short page means nothing older is left: with a limit of 40 the request asks for
            // 60, and getting 55 back turns hasMore off.
            t.hasMore.value = more.size >= want
            // The fetched list replaces the thread's messages rather than being appended to them.
            t.setAll(more)
        } catch (e: Exception) {
            // A failed page load is ignored; the thread keeps what it has.
        } finally { t.loadingMore.value = false }
    }

    suspend fun createSession(dir: String): SessionInfo {
        knownDirs.add(dir)   // folder exists as soon as it has a conversation
        val s = api.createSession(dir); upsertSession(s); thread(s.id).setAll(emptyList()); return s
    }

    /** Send a prompt (with optional file attachments). Slash-commands that match the directory's command list are routed to the command endpoint in the background; a failed command surfaces as a Notice. */
    suspend fun sendPrompt(id: String, dir: String, text: String, model: ModelRef?, agent: String?, files: List<OutFile> = emptyList()) {
        // The model and agent are stored as the last choice before any send, even if the send
        // later fails.
        model?.let { app.store.setLastModel(it.key) }
        agent?.let { app.store.setLastAgent(it) }

        // Slash-command: route to /command endpoint; fall through to promptAsync if not a real command
        if (text.startsWith("/") && files.isEmpty()) {
            // "/review main" gives name "review" and args "main"; "/help" gives args "" because
            // substringAfter falls back to the empty string.
            val raw = text.drop(1)
            val name = raw.substringBefore(' ').trim()
            val args = raw.substringAfter(' ', "").trim()
            val cmds = meta.value[dir]?.commands.orEmpty()
            // An unknown name falls through and is sent as an ordinary prompt, slash included.
            if (cmds.any { it.name == name }) {
                // Optimistic busy status before the command is sent.
                setStatus(id, "busy", dir)
                // Send the command in the background; UI already has busy status
                app.scope.launch {
                    try {
                        api.command(id, dir, name, args, model, agent)
                    } catch (e: Throwable) {
                        notices.tryEmit(Notice.Failed(id, dir, titleOf(id), e.message ?: "Command failed"))
                    }
                }
                // Commands skip lastSent, image routing and auto-titling.
                return
            }
        }

        // If any image can't go to the chosen model, route: either describe via a vision model
        // (silently, into the prompt) or switch this message to a vision-capable model.
        val route = imageRoute(dir, model, files)
        if (route == null) {
            lastSent[id] = Sent(dir, text, model, agent, files, System.currentTimeMillis())
            api.promptAsync(id, dir, text, model, agent, files, system = systemFor(dir))
        } else {
            // Only a plain send is remembered in lastSent.
            lastSent.remove(id)
            if (route.second == "describe") {
                // Get a description of the images from a vision model, fold it into the prompt,
                // and send the image-free part with the user's chosen model.
                setStatus(id, "busy", dir)
                // Show 'thinking' right away; the describe call below can take a while.
                if (id !in helperIds && id.isNotBlank()) {
                    // Helper sessions and blank ids never get the 'thinking' state.
                    activity.update { (it[id] ?: Activity(id)).copy(phase = "thinking", updatedAt = System.currentTimeMillis()).let { a -> it + (id to a) } }
                }
                val images = files.filter { it.mime.startsWith("image/") }
                val others = files - images.toSet()
                val desc = describeImages(dir, route.first, images)
                val visionModel = meta.value[dir]?.providers?.nameOf(route.first) ?: route.first.modelId
                val merged = buildString {
                    append(if (text.isBlank()) "Please look at the attached image." else text)
                    append("\n\n---\n[" + images.size + " image(s) attached — described by " +
                            visionModel + " because the current model can't see images]\n")
                    append(desc.ifBlank { "(no description returned)" })
                }
                // The images themselves are not sent; only their description and the non-image
                // files go to the chosen model.
                api.promptAsync(id, dir, merged, model, agent, others, system = systemFor(dir))
            } else {
                // Otherwise send this message to the routed vision-capable model.
                api.promptAsync(id, dir, text, route.first, agent, files, system = systemFor(dir))
            }
        }

        // Title the session from the prompt text, or from the first file's name if the text is blank.
        val named = text.ifBlank { files.firstOrNull()?.filename.orEmpty() }
        autoTitle(id, dir, named)
        // Optimistic busy so the sidebar/chat flips immediately.
        setStatus(id, "busy", dir)
    }

    // ── Image handling for text-only models ──
    // Resolve where an image-bearing send should go. null => send normally to the main model.
    // Otherwise returns the model to route the images to and the configured image mode.
    fun imageRoute(dir: String, model: ModelRef?, files: List<OutFile>): Pair<ModelRef, String>? {
        if (files.none { it.mime.startsWith("image/") }) return null
        val p = meta.value[dir]?.providers ?: return null
        // With no model chosen, the provider default decides whether a fallback is needed.
        val chat = model ?: p.defaultRef()
        if (p.seesImages(chat)) return null // main can see; no fallback needed
        // prefer the user's configured vision model if it can actually see
        val configured = ModelRef.parse(app.store.imageModel.value)
            ?.takeIf { p.seesImages(it) }
        // Order is the configured model if it can see, then the first vision model; with neither,
        // null sends normally.
        val route = configured ?: p.visionModels.firstOrNull()?.ref ?: return null
        val mode = app.store.imageMode.value
        return route to mode
    }

    // One hidden helper session: vision model reads the attached image(s) and returns a
    // description, so the text model (which can't see) can reason about their content.
    private suspend fun describeImages(dir: String, ref: ModelRef?, images: List<OutFile>): String {
        val tmp = api.createSession(dir, "📷 image description").also { helperIds.add(it.id) }
        sessions.update { it - tmp.id } // never surface the helper session in lists
        return try {
            api.askAndWait(tmp.id, dir,
                "Describe the attached image(s) in full detail for another AI that cannot see them. " +
                    "Transcribe ALL visible text exactly (error messages, code, logs, labels, URLs). " +
                    "Describe layout, UI elements, colours and anything unusual. Be factual; no advice.",
                ref, images)
        } finally {
            // Delete failure is swallowed so it never replaces the description or the error from
            // askAndWait.
            runCatching { api.deleteSession(tmp.id, dir) }
            // Removed again after deletion, so an entry added while the helper ran does not linger
            // in the list.
            sessions.update { it - tmp.id }
        }
    }

    // ── Actions ──
    suspend fun abort(id: String, dir: String) { userStopAt[id] = System.currentTimeMillis(); api.abort(id, dir) }

    /** Rename a session. */
    suspend fun renameSession(id: String, dir: String, title: String) {
        api.renameSession(id, dir, title)
        sessions.value[id]?.let { upsertSession(it.copy(title = title)) }
    }

    suspend fun deleteSession(id: String, dir: String) {
        // Local state is cleared only after the server delete succeeds; if it throws, nothing is
        // removed.
        api.deleteSession(id, dir)
        sessions.update { it - id }; statuses.update { it - id }; threads.remove(id)
        // Toggle only when pinned, since toggling an unpinned id would pin it; a pin failure does
        // not fail the delete.
        runCatching { if (id in Pins.ids.value) Pins.toggle(id) }
    }

    // Permission prompts: reply with the full request. The id-based overload uses the cached
    // request, or a minimal one built from the given ids.
    @Throws(ApiException::class)
    suspend fun replyPermission(req: PermissionReq, reply: String) {
        // On ApiException the prompt stays cached, so it can be answered again.
        api.replyPermission(req, reply); removePermission(req.id)
    }
    @Throws(ApiException::class)
    suspend fun replyPermission(id: String, sessionId: String, dir: String, legacy: Boolean, reply: String) {
        val req = permissions.value[id]
            ?: PermissionReq(id, sessionId, "", "", emptyList(), null, legacy, dir, 0)
        replyPermission(req, reply)
    }
    /** The id-based form the session screen uses; an id no longer pending is skipped. */
    suspend fun replyPermission(id: String, reply: String) { permissions.value[id]?.let { replyPermission(it, reply) } }

    suspend fun answerQuestion(req: QuestionReq, answers: List<List<String>>) {
        api.replyQuestion(req, answers); removeQuestion(req.id)
    }
    suspend fun replyQuestion(req: QuestionReq, answers: List<List<String>>) = answerQuestion(req, answers)
    suspend fun rejectQuestion(req: QuestionReq) = dismissQuestion(req)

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
        // when the 64 buffered slots are full it returns false and the notice is lost.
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
        sessions.value.values.filter { it.parentId == id }.sortedWith(SessionCreatedComparator())

    suspend fun launch(
        dir: String,
        prompt: String,
        targets: List<LaunchTarget>,
        ref: ModelRef?,
    ): List<SessionInfo> {
        val created = mutableListOf<SessionInfo>()
        // One session per target, created in order. If a call throws, sessions created before it
        // stay upserted but no list is returned.
        for (t in targets) {
            val s = api.createSession(dir)
            upsertSession(s)
            // Start each new session with an empty message list before the prompt is sent.
            thread(s.id).setAll(emptyList())
            api.promptAsync(s.id, dir, prompt, ref, t.agent, mentions = listOfNotNull(t.mention), system = systemFor(dir))
            // The label suffix is added only when several targets share one prompt, so their
            // titles differ, e.g. "Fix bug · review".
            autoTitle(s.id, dir, prompt, suffix = if (targets.size > 1) " · ${t.label}" else "")
            setStatus(s.id, "busy", dir)
            // lifecycle: register the launch so the activity indicator shows immediately —
            // but not for helper sessions (image description etc.), which stay invisible
            if (s.id !in helperIds && s.id.isNotBlank()) activity.update { cur ->
                val current = cur[s.id] ?: Activity(s.id)
                // Copy keeps any fields already recorded for this session and overwrites only
                // label, status and time.
                cur + (s.id to current.copy(label = t.label, phase = "thinking", updatedAt = System.currentTimeMillis()))
            }
            created += s
        }
        return created
    }

    // ---- agents ----

    /** Save a custom agent via config and reload the dir meta. */
    suspend fun saveAgent(
        dir: String, name: String, description: String, mode: String,
        model: String?, prompt: String, permissions: Map<String, String>, steps: Int?,
    ): Boolean {
        val body = kotlinx.serialization.json.buildJsonObject {
            put("agent", kotlinx.serialization.json.buildJsonObject {
                put(name, kotlinx.serialization.json.buildJsonObject {
                    put("description", kotlinx.serialization.json.JsonPrimitive(description))
                    put("mode", kotlinx.serialization.json.JsonPrimitive(mode))
                    if (!model.isNullOrBlank()) put("model", kotlinx.serialization.json.JsonPrimitive(model))
                    if (prompt.isNotBlank()) put("prompt", kotlinx.serialization.json.JsonPrimitive(prompt))
                    // Zero, negative or null steps are left out of the config.
                    if (steps != null && steps > 0) put("steps", kotlinx.serialization.json.JsonPrimitive(steps))
                    // per-agent tool permissions
                    if (permissions.isNotEmpty()) put("permission", kotlinx.serialization.json.buildJsonObject {
                        for ((tool, pol) in permissions) put(tool, kotlinx.serialization.json.JsonPrimitive(pol))
                    })
                    // Writing disable=false on every save re-enables an agent that disableAgent
                    // turned off under the same name.
                    put("disable", kotlinx.serialization.json.JsonPrimitive(false))
                })
            })
        }
        api.updateConfig(dir, body)
        // Forced reload so the check below sees the config just written rather than cached meta.
        loadMeta(dir, force = true)
        // report whether the saved agent now shows up
        return meta.value[dir]?.agents?.any { it.name == name } == true
    }

    /** Disable an agent via config. */
    suspend fun disableAgent(dir: String, name: String) {
        val body = kotlinx.serialization.json.buildJsonObject {
            put("agent", kotlinx.serialization.json.buildJsonObject {
                put(name, kotlinx.serialization.json.buildJsonObject {
                    put("disable", kotlinx.serialization.json.JsonPrimitive(true))
                })
            })
        }
        api.updateConfig(dir, body)
        loadMeta(dir, force = true)
    }

    // ---- internals ----
    internal fun isHelper(s: SessionInfo): Boolean =
        s.id in helperIds || s.title == HELPER_TITLE || s.title == "📷 image description"

    /** Per-prompt system prompt for running agents. */
    fun systemFor(dir: String): String? {
        val parts = mutableListOf<String>()
        // Project sandbox: confine the agent to the open project folder.
        if (app.store.sandbox.value && dir.isNotBlank() && dir != "/") {
            parts += "WORKSPACE RULE: Your workspace is the project folder `$dir`. Work only inside this folder. " +
                "Do NOT read, list, search, edit, move, delete or run commands on anything outside `$dir` — no parent folders, " +
                "other projects, home directories, /etc, /var, /root, /opt, system services or configs — unless the user has " +
                "explicitly asked for that in this conversation. Never cd out of the project and never use absolute paths " +
                "outside it. If a task really seems to need something outside, stop and ask the user first and explain why."
        }
        if (app.store.autoAgents.value) {
            // Only non-internal subagents are listed. Descriptions are cut to 160 characters, and
            // a missing one shows as "general helper".
            val subs = meta.value[dir]?.agents.orEmpty().filter { it.isSubagent && !it.internal }
            if (subs.isNotEmpty()) parts += "AGENTS: You can delegate work with the task tool to these subagents:\n" +
                subs.joinToString("\n") { "- ${it.name}: ${it.description?.take(160) ?: "general helper"}" } +
                "\nWhen a request has distinct parts (for example code review, tests, docs, research, frontend), start the fitting subagents yourself — in parallel when the parts are independent — then check and combine their results. For small, simple requests just do the work yourself without subagents."
        }
        // Returns null, not an empty string, when neither rule applies.
        return parts.joinToString("\n\n").ifBlank { null }
    }

    /** Quotes a value for the shell in single quotes. */
    private fun sq(v: String): String = "'" + v.replace("'", "'\\''") + "'"

    /** Run a sequence of commands in a temporary helper session and return their combined output. */
    suspend fun runShell(directory: String, commands: List<String>, onStep: (Int) -> Unit = {}): String {
        val sess = api.createSession(directory, HELPER_TITLE)
        helperIds.add(sess.id)
        sessions.update { it - sess.id }
        return try {
            // Load failures are swallowed; the agent then falls back to "build".
            if (meta.value[directory]?.agents == null) runCatching { loadMeta(directory) }
            val agent = meta.value[directory]?.agents?.firstOrNull { it.name == "build" }?.name
                ?: meta.value[directory]?.agents?.firstOrNull { it.selectable && !it.internal }?.name
                ?: "build"
            // onStep counts from 1, e.g. 3 after the third command.
            commands.forEachIndexed { i, c -> api.shell(sess.id, directory, agent, c); onStep(i + 1) }
            // If messages cannot be fetched, the output is empty.
            val msgs = runCatching { api.messages(sess.id, directory) }.getOrElse { emptyList() }
            msgs.flatMap { it.parts.filterIsInstance<Part.Tool>() }
                .joinToString("\n") { t ->
                    listOfNotNull(t.output, t.metadata.s("output"), t.error).joinToString("\n")
                }
        } finally {
            // A failed delete is ignored so cleanup cannot replace the result or exception.
            runCatching { api.deleteSession(sess.id, directory) }
            // The map may have regained the helper while commands ran, so it is removed again.
            sessions.update { it - sess.id }
        }
    }

    /** Whether a computer is set in the store. */
    private val onComputer get() = app.store.computer.value != null

    /** Normalise a typed relative folder path ('a\b' → 'a/b'); rejects '.' and '..'. */
    private fun cleanRel(rel: String): String {
        val s = rel.trim().replace('\\', '/').trim(*charArrayOf())
        if (s.isEmpty()) return ""
        if (s.split(*charArrayOf()).any { it.isBlank() || it == "." || it == ".." })
            throw ApiException(0, "Invalid folder name")
        return s
    }

    /**
     * The shell snippet that makes [path] its own git root: it adds a repo only if
     * the folder is not already a repo's top level, and an empty first commit only
     * if the repo has no commit yet.
     */
    private fun isolateCmd(path: String): String {
        val q = sq(path)
        val addRepo = "[ \"\$(git rev-parse --show-toplevel 2>/dev/null)\" = \"\$(pwd -P)\" ] || git init -q"
        val commit = "git rev-parse -q --verify HEAD >/dev/null 2>&1 || " +
            "git -c user.name=opencode -c user.email=opencode@localhost commit -q --allow-empty -m 'Project root (Opencode Remote)'"
        return "$q && { $addRepo; } && { $commit; }"
    }

    /**
     * Create the folder [name] inside [parent], optionally as its own git root, and
     * return its full path.
     */
    suspend fun createFolder(parent: String, name: String, isolate: Boolean): String {
        val rel = cleanRel(name)
        if (rel.isEmpty()) throw ApiException(0, "Give the folder a name")
        val full = joinPath(parent, rel)

        if (onComputer) {
            api.link("", full)
            if (isolate) {
                api.link("isolate", full)
                runCatching { api.disposeInstance(full) }
            }
            return full
        }

        val cmd = sq(full) + (if (isolate) " && ${isolateCmd(full)}" else "") + " && echo OCR_DONE"
        val out = runShell(parent, listOf(cmd))
        if (!out.contains("")) {
            // No success marker: accept it only if the folder now shows up in [parent].
            val here = rel.substringBefore('/')
            val created = runCatching { api.files(parent, "").any { it.isDir && it.name == here } }
                .getOrDefault(false)
            if (!created) {
                val tail = out.trim().take(300)
                throw ApiException(0, "Couldn't create the folder" + (if (tail.isEmpty()) "" else ": $tail"))
            }
        }
        // Release the instance for the new path; failures are ignored.
        if (isolate) runCatching { api.disposeInstance(full) }
        return full
    }

    /** Folders made their own git root from this app, so [isIsolated] needn't wait for the server. */
    private val isolatedDirs: MutableSet<String> = Collections.synchronizedSet(HashSet())
    fun markIsolated(dir: String) { isolatedDirs.add(dir) }

    /**
     * Whether this project has its own git root.
     * true = [dir] is that root or lies under it, false = not isolated,
     * null = the project could not be loaded.
     */
    suspend fun isIsolated(dir: String): Boolean? {
        if (dir in isolatedDirs) return true
        val p = runCatching { api.currentProject(dir) }.getOrNull() ?: return null
        val wt = p.worktree.trimEnd(*charArrayOf()).ifEmpty { "/" }
        if (wt == "/" || p.id == "global") return false
        // A worktree at the home folder doesn't count for folders other than home itself.
        val home = homeDir.value
        if (home != null && samePath(wt, home) && !samePath(dir, home)) return false
        return samePath(dir, wt) || isUnder(dir, wt)
    }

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
            if (!out.contains("OCR_DONE") && isIsolated(dir) != true) {
                // Shell output is trimmed and capped at 300 characters; empty output leaves the
                // message with no colon suffix.
                throw ApiException(0, "Couldn't isolate the folder" + out.trim().take(300).let { if (it.isEmpty()) "" else ": $it" })
            }
            runCatching { refreshAll() }
        }
    }

    private val store get() = app.store
    private val scope = app.scope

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
        val sp = cleanRel(folder)
        // files the agent can already see in the target folder stay out of the way of
        // the new uploads; if the listing fails no name is reserved
        val taken = HashSet<String>()
        runCatching { api.files(dir, sp).forEach { taken.add(it.name) } }
        val items = ArrayList<UploadItem>()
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
                bytes = withContext(Dispatchers.IO) { readUploadBytes(resolver, src) }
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
            items.add(UploadItem(rel, b64, bytes, if (streamOnly) src else null, f.sourceSize))
        }
        if (items.isEmpty()) throw ApiException(0, "Nothing to upload")
        onProgress(0f)
        // preferred: the server takes the files directly; false falls back to the routes below
        val direct = withContext(Dispatchers.IO) { uploadDirect(this@AppState, items, dir, sp, temp, resolver, onProgress) }
        if (!direct) {
            if (onComputer) {
                // computer: write through the link route; sources go in 8 MB pieces
                val total = items.sumOf { maxOf(if (it.source != null) it.size else (it.bytes?.size ?: 0).toLong(), 1L) }.toFloat()
                var done = 0L
                for (item in items) {
                    if (item.source != null) {
                        val stream = withContext(Dispatchers.IO) { openUploadInput(resolver, item.source) }
                            ?: throw ApiException(0, "Couldn't read ${item.path}")
                        val full = joinPath(dir, item.path)
                        stream.use {
                            val chunk = ByteArray(8 * 1024 * 1024)
                            var first = true
                            while (true) {
                                // fill the buffer; a short read means the end of the stream
                                val n = withContext(Dispatchers.IO) { fillBuffer(stream, chunk) }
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
            // tryEmit never suspends. With no collector, or the 64-slot buffer full, the notice is
            // dropped.
            notices.tryEmit(Notice.Finished(sid, dirOf(sid, dir), titleOf(sid)))
        }
    }

    fun busySince(sid: String): Long? = busySince[sid]

    /** Whether the session is a helper session rather than a real chat. */
    fun isHelper(id: String) = helperIds.contains(id)

    // MARK: events

    fun onEvent(e: EventStream.Event) {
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
                        m + (sid to cur.copy(phase = "writing", updatedAt = System.currentTimeMillis()))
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
                        delay(4000); resync()
                    }
                }
            }
        }
    }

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
