package com.lormedor.ocremote.data

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object AppState {

    private val permissions = MutableStateFlow<Map<String, PermissionReq>>(emptyMap())
    private val questions = MutableStateFlow<Map<String, QuestionReq>>(emptyMap())
    private val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())
    private val knownDirs = LinkedHashSet<String>()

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
            launch { sessionFirst(id, dir) }
            launch { sessionSecond(dir) }
            launch { sessionThird(dir) }
            launch { sessionFourth(dir, id) }
            val t = thread(id)
            if (!(t.loaded.value && !t.stale)) reloadThread(id, dir)
        }
    }

    suspend fun loadMeta(dir: String, force: Boolean = false) {
        // A cached entry whose providers are null is fetched again.
        if (!force && meta.value[dir]?.providers != null) return
        var providers: ProvidersInfo? = null
        var a: List<Agent> = emptyList()
        var c: List<Cmd> = emptyList()
        coroutineScope {
            loadMetaParts(dir,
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

}
