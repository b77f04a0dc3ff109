package com.lormedor.ocremote.data

import kotlinx.coroutines.flow.update

internal suspend fun AppState.updateDirSessions(dir: String) {
    // Helper sessions are excluded here, so they also get pruned below.
    val list = api.sessions(dir).filterNot { isHelper(it) }
    val ids = list.map { it.id }.toSet()
    // Server entries replace cached ones by id; other directories stay untouched.
    sessions.update { prev ->
        // Drop sessions of this directory that the server no longer lists
        prev.filterValues { it.directory != dir || it.id in ids } +
            list.associateBy { it.id }
    }
}
