package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.MutableStateFlow

class AppState(val app: App) {
    private val homeDir = MutableStateFlow<String?>(null)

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

    /**
     * Whether this project has its own git root.
     * true = [s] is that root or lies under it, false = not isolated,
     * null = the project could not be loaded.
     */
    suspend fun isIsolated(s: String): Boolean? {
        val dir = s
        val p = runCatching { api.currentProject(dir) }.getOrNull() ?: return null
        val wt = p.worktree.trimEnd(*charArrayOf()).ifEmpty { "/" }
        if (wt == "/" || p.id == "global") return false
        // A worktree at the home folder doesn't count for folders other than home itself.
        val home = homeDir.value
        if (home != null && samePath(wt, home) && !samePath(dir, home)) return false
        return samePath(dir, wt) || isUnder(dir, wt)
    }

}
