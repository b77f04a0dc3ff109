/*
 * Links a folder on a linked computer into this phone's project list. It checks that the local
 * agent is installed and returns any existing project for the same computer and folder. Otherwise
 * it asks the computer to link the folder under a fresh id, picks an unused phone folder and saves
 * the project. It then runs a first sync and returns the project re-read by id from the list.
 */
package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.LinkedComputer
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Links one PC folder onto this phone. */
internal suspend fun ProjectSync.bringProject(
    computer: LinkedComputer,
    pcDir: String,
    onProgress: (String) -> Unit,
): SyncedProject {
    val app = App.instance
    if (!app.local.installed) throw ApiException(0, "Set up the agent on this phone first (the phone button on the home screen).")
    // Already here? done.
    projects.value.firstOrNull { it.computerId == computer.id && samePc(it.pcDir, pcDir) }?.let { return it }
    val config = configOf(computer)
    // The id is 21 characters: "p" plus the first 20 hex digits of a random UUID.
    val id = "p" + UUID.randomUUID().toString().replace("-", "").take(20)

    onProgress("Looking at the folder on ${computer.name}…")
    val linked = callJson(config, "link", buildJsonObject { put("id", id); put("dir", pcDir) })

    // A simple phone folder name.
    val base = (linked.s("name") ?: pcDir.substringAfterLast('/').substringAfterLast('\\'))
        .replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { "project" }
    // If "app" is taken, this tries /root/projects/app-2, then app-3, and so on; an existing empty
    // folder counts as free.
    var phoneDir = "/root/projects/$base"
    var n = 2
    // Numbered folder while the name is taken on disk or by another project.
    while (java.io.File(app.local.rootfs, phoneDir.trimStart('/')).let { it.exists() && (it.list()?.isNotEmpty() == true) }
        || projects.value.any { it.phoneDir == phoneDir }) {
        phoneDir = "/root/projects/$base-${n++}"
    }
    java.io.File(app.local.rootfs, phoneDir.trimStart('/')).mkdirs()

    val p = SyncedProject(
        id = id,
        computerId = computer.id,
        computerName = computer.name,
        pcDir = linked.s("dir") ?: pcDir,
        name = base,
        phoneDir = phoneDir,
        created = System.currentTimeMillis(),
        git = linked.b("git") ?: true,
    )
    // The project is appended under a lock on this ProjectSync before the first sync runs.
    synchronized(this) { save(projects.value + p) }
    syncOne(p, config, onProgress)
    return projects.value.first { it.id == id }
}
