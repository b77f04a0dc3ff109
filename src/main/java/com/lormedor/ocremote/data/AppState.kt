package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Each StateFlow holds a read-only value, so a change means assigning a new map or list; StateFlow
 * skips emitting a value equal to the current one.
 */
class AppState(private val app: App) {

    /**
     * A getter rather than a stored field, so every access reads app.api again and a replaced
     * client is picked up without rebuilding this state.
     */
    private val api: OpenCodeApi get() = app.api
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
    private val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())

    /** Go usage snapshot, null until fetched. */
    private val goUsage = MutableStateFlow<GoUsage?>(null)
    /**
     * Null means no error is held, independent of whether goUsage has a snapshot.
     */
    private val goUsageError = MutableStateFlow<String?>(null)

    /** parentID → session thread. */
    private val threads = HashMap<String, SessionThread>()

    /** Known project directories, in insertion order. */
    private val knownDirs = LinkedHashSet<String>()

    /** Start time of a session's current busy run. */
    private val busySince = HashMap<String, Long>()

    /** ids of helper sessions. */
    private val helperIds: MutableSet<String> = Collections.synchronizedSet(HashSet())
}
