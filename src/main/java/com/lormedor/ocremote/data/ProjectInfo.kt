/*
 * Parses a project JSON object into a record whose dir always mirrors worktree, with "/" used when
 * worktree is missing.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

data class ProjectInfo(
    val id: String,
    val worktree: String,
    val dir: String,
    val name: String,
    val isGit: Boolean,
    val updated: Long,
) {
    companion object {
        fun parse(o: JsonObject): ProjectInfo {
            val worktree = o.s("worktree") ?: "/"
            val t = o.o("time")
            // Id falls back to worktree, and a blank name falls back to baseName of it. Updated
            // prefers updated, then initialized, then created, else 0.
            return ProjectInfo(
                id = o.s("id") ?: worktree,
                worktree = worktree,
                dir = worktree,
                name = o.s("name")?.takeIf { it.isNotBlank() } ?: baseName(worktree),
                isGit = o.s("vcs") == "git",
                updated = t?.l("updated") ?: t?.l("initialized") ?: t?.l("created") ?: 0L,
            )
        }
    }
}
