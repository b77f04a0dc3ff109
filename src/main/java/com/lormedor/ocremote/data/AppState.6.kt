package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

class AppState(val app: App) {
    private val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    private val statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    private val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())
    private val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())
    // time the user last pressed Stop, per session
    private val userStopAt = ConcurrentHashMap<String, Long>()
    private val threads = HashMap<String, SessionThread>()
    // ids of hidden helper sessions
    private val helperIds = mutableSetOf<String>()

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
    suspend fun rename(id: String, dir: String, title: String) {
        api.renameSession(id, dir, title)
        sessions.value[id]?.let { upsertSession(it.copy(title = title)) }
    }

    suspend fun delete(id: String, dir: String) {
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

    suspend fun answerQuestion(req: QuestionReq, answers: List<List<String>>) {
        api.replyQuestion(req, answers); removeQuestion(req.id)
    }
}
