package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Remove a project from the synced list. Best-effort tells the linked computer
// to unlink it when it is online; the local removal + hash wipe run regardless,
// so being offline/disconnected can't block the unlink.
internal suspend fun unlinkSyncedProject(p: SyncedProject): Boolean {
    try {
        App.instance.cloud.computers()
            .firstOrNull { it.id == p.computerId }
            ?.takeIf { it.online }
            ?.let {
                val config = ProjectSync.configOf(it)
                ProjectSync.callJson(config, "unlink", buildJsonObject { put("id", p.id) })
            }
    } catch (_: Throwable) {
    }
    // Read and save under the ProjectSync lock so another writer locking it can't interleave
    // between the filter and the save.
    synchronized(ProjectSync) {
        val remaining = ProjectSync.projects.value.filter { it.id != p.id }
        ProjectSync.save(remaining)
    }
    // The result reflects only the hash-file delete; the list entry is removed either way.
    return ProjectSync.hashFile(p.id).delete()
}
