package com.lormedor.ocremote.data

// Sync one project's files, then its chats.
internal suspend fun syncFilesThenChats(p: SyncedProject, cfg: ServerConfig, tell: (String) -> Unit) {
    ProjectSync.files(p, cfg, tell)
    // Re-read the project so the chats call sees the entry as updated by the file sync.
    val fresh = ProjectSync.projects.value.first { it.id == p.id }
    ProjectSync.chats(fresh, cfg, tell)
}
