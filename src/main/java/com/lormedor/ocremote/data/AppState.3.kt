package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class AppState(val app: App) {
    val projects = MutableStateFlow<List<ProjectInfo>>(emptyList())
    // False until the first project fetch returns; reset by clear().
    val projectsLoaded = MutableStateFlow(false)

    /** Session records keyed by id. */
    val sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    /** session id -> status. */
    val statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    /** sessionID -> pending permission. */
    val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())
    /** sessionID -> pending question. */
    val questions = MutableStateFlow<Map<String, QuestionReq>>(emptyMap())
    /** sessionID -> diff. */
    val diffs = MutableStateFlow<Map<String, List<FileDiff>>>(emptyMap())
    /** sessionID -> todo list. */
    val todos = MutableStateFlow<Map<String, List<Todo>>>(emptyMap())
    /** Per-directory metadata. */
    val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())

    /** OpenCode server version. Null until known. */
    val serverVersion = MutableStateFlow<String?>(null)

    /** Server home directory. */
    val homeDir = MutableStateFlow("/")

    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())

    /** OpenCode Go usage and the error from the last failed load of it. */
    val goUsage = MutableStateFlow<GoUsage?>(null)
    val goUsageError = MutableStateFlow<String?>(null)

    // ── Message cache: one thread per session, created on demand ──────
    internal val threads = HashMap<String, SessionThread>()

    /** Every directory that has been refreshed. */
    private val knownDirs = LinkedHashSet<String>()

    /** Busy-since timestamps keyed by session id. */
    private val busySince = HashMap<String, Long>()

    suspend fun refreshGoUsage(keyOverride: String? = null): Boolean {
        // An explicit key wins over the stored one; with neither, nothing is changed.
        val key = keyOverride ?: app.store.goKey.value ?: return false
        return try {
            goUsage.value = getApi().goUsage(key)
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
        val cwd = runCatching { getApi().path() }.getOrNull()
        cwd?.home?.let { homeDir.value = it }
        // The root or global project is shown under the current directory (or home).
        runCatching { getApi().projects() }.getOrNull()?.map { project ->
            if (project.worktree == "/" || project.id == "global") {
                val dir = cwd?.directory ?: cwd?.home ?: "/"
                // Example: directory null and home "/u" gives dir "/u" named "Home"; both null
                // gives "/". The distinctBy below keeps the first entry per dir, before ranking.
                project.copy(dir = dir, name = if (dir == cwd?.home) "Home" else dir.baseName())
            } else project
        }
            ?.distinctBy { it.dir }
            ?.sortedByDescending { it.rank }
            ?.let { projects.value = it }
        // Set even when the project fetch failed, so true means "attempted", not "succeeded".
        projectsLoaded.value = true
        // Fetched only while unknown and not wrapped in runCatching, so a failure here propagates
        // and skips the directory refresh below.
        if (serverVersion.value == null) serverVersion.value = getApi().version()
        // Refresh every known directory concurrently.
        val projDirs = (projects.value.map { it.dir } + knownDirs).distinct()
        // Returns only after every child finishes; one failing cancels the rest and rethrows.
        coroutineScope {
            for (dir in projDirs) launch { refreshDir(dir) }
        }
    }

    /** Registers [dir] as known and refreshes its data. */
    suspend fun refreshDir(dir: String) {
        // Recorded before fetching, so a directory whose refresh fails is still retried by
        // refreshAll.
        knownDirs.add(dir)
        // Three concurrent requests.
        coroutineScope {
            launch { refreshDirMain(dir) }
            launch { refreshDirArchived(dir) }
            launch { refreshDirMeta(dir) }
        }
    }
}
