/*
 * Syncs the phone's shared folder with one linked computer in a single pass. It checks the folder
 * and the sign-in, picks a computer, and reads its card through the relay to learn a size limit
 * and whether a direct path exists. It then posts the phone's file listing and busy paths to get a
 * plan. Each planned action is applied in the computer's order, and most of them are reported back
 * right away with a "done" post. Progress and the outcome go to the shared progress and status
 * values, and the early exits and caught exceptions end in problem().
 */
package com.lormedor.ocremote.cloud

import android.media.MediaScannerConnection
import android.os.Build
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.FileShare.Phase
import com.lormedor.ocremote.cloud.FileShare.Remote
import com.lormedor.ocremote.cloud.FileShare.Status
import com.lormedor.ocremote.cloud.FileShare.computerId
import com.lormedor.ocremote.cloud.FileShare.ctx
import com.lormedor.ocremote.cloud.FileShare.directRemote
import com.lormedor.ocremote.cloud.FileShare.download
import com.lormedor.ocremote.cloud.FileShare.emptyOldTrash
import com.lormedor.ocremote.cloud.FileShare.freeFile
import com.lormedor.ocremote.cloud.FileShare.isPublic
import com.lormedor.ocremote.cloud.FileShare.list
import com.lormedor.ocremote.cloud.FileShare.nameOk
import com.lormedor.ocremote.cloud.FileShare.peerId
import com.lormedor.ocremote.cloud.FileShare.prefs
import com.lormedor.ocremote.cloud.FileShare.problem
import com.lormedor.ocremote.cloud.FileShare.progress
import com.lormedor.ocremote.cloud.FileShare.refresh
import com.lormedor.ocremote.cloud.FileShare.result
import com.lormedor.ocremote.cloud.FileShare.status
import com.lormedor.ocremote.cloud.FileShare.toTrash
import com.lormedor.ocremote.cloud.FileShare.upload
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.s
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The sync itself: the phone sends the computer a listing of the shared folder, the computer
 * answers with a plan of actions, and the phone carries them out in the computer's order and
 * reports each result back. The outcome ends up in [status].
 */
internal suspend fun syncFileShare() {
    val base = FileShare.folder() ?: return
    // Precedence makes this (not a directory and mkdirs fails) or unreadable, so mkdirs runs only
    // when the folder is missing.
    if (!base.isDirectory && !base.mkdirs() || !base.canRead()) {
        problem(
            if (isPublic()) "The phone no longer lets PocketCrew use the PocketCrew folder. Allow file access again in the phone's settings."
            else "The shared folder cannot be read.",
        )
        return
    }
    val cloud = App.instance.cloud
    // The sign-in check comes before the phase is set to Syncing, so a signed-out user never sees
    // a syncing state.
    if (!cloud.signedIn) { problem("Sign in to your PocketCrew account in Settings to share files with your computer."); return }
    status.value = status.value.copy(phase = Phase.Syncing, text = "Looking for your computer\u2026")
    try {
        // Drops this device and every Android device, so only computers remain as candidates.
        val all = cloud.computers().filter { it.id != cloud.selfDeviceId() && it.platform != "android" }
        // The chosen computer, else the first one online, else any linked one.
        val computer = all.firstOrNull { it.id == computerId } ?: all.firstOrNull { it.online } ?: all.firstOrNull() ?: run {
            problem("Link a computer first: Agents, providers & computers \u2192 Link a computer.", "")
            return
        }
        // A chosen but offline computer stops the sync; it does not fall through to another online
        // one.
        if (!computer.online) { problem("${computer.name} is offline. Start PocketCrew on it.", computer.name); return }

        // The path through the server; 180s reads/writes for large transfers.
        val relay = Remote(
            App.instance.api.http.newBuilder()
                .readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS).build(),
            (computer.url.trimEnd('/') + "/__link").toHttpUrl(),
            Credentials.basic(computer.username, computer.key),
            null,
            0L,
        )
        // The card is always fetched through the relay, because directRemote builds the direct
        // path from this card.
        val card = try {
            relay.json("GET", "")
        } catch (e: ApiException) {
            // 404/503: the computer's app is too old to share files.
            if (e.code != 404 && e.code != 503) throw e
            problem("Update PocketCrew on ${computer.name} to share files (it needs version 0.4.3 or newer), then start it again.", computer.name)
            return
        }
        // With no relayMax in the card, the limit is 20971520 bytes, which is 20 × 1024 × 1024.
        val limit = card.l("relayMax") ?: 20971520L
        // remote.direct decides below whether the size limit applies at all.
        val remote = directRemote(card) ?: relay
        status.value = status.value.copy(text = "Comparing the two folders\u2026", computer = computer.name, direct = remote.direct)
        emptyOldTrash(base)
        val mine = list(base)
        val query = buildMap {
            put("peer", peerId())
            // A different folder than last time with this computer: ask for a fresh start.
            if (prefs.getString("synced:${computer.id}", null) != base.absolutePath) put("reset", "1")
        }
        // The body maps each path to a two-element array built from the listing's pair, and lists
        // busy paths separately.
        val plan = remote.json("POST", "plan", query, buildJsonObject {
            put("ready", true)
            put("name", Build.MODEL ?: "Phone")
            put("files", buildJsonObject {
                for ((path, v) in mine.files) {
                    put(path, buildJsonArray {
                        add(JsonPrimitive(v.first))
                        add(JsonPrimitive(v.second))
                    })
                }
            })
            put("busy", buildJsonArray {
                for (path in mine.busy) add(JsonPrimitive(path))
            })
        })
        // The path is stored only after the plan request succeeds, so a failed request asks for a
        // reset again next time.
        prefs.edit().putString("synced:${computer.id}", base.absolutePath).apply()

        val errors = ArrayList<String>()
        plan.s("warning")?.let { errors.add(it) }
        // Adds the computer's skipped names to the phone's own odd count. For example, 2 skipped
        // and 1 odd gives "3 files have names…".
        val skipped = (plan.a("skipped")?.size ?: 0) + mine.odd
        if (skipped > 0) {
            errors += "$skipped file${if (skipped == 1) " has a name" else "s have names"} a computer cannot store, so ${if (skipped == 1) "it stays" else "they stay"} on the phone only."
        }

        // -- Apply, in the computer's own order ---------------------------------
        // 413 (a file over this path's size limit) counts as waiting, not as a failure.
        val received = ArrayList<String>()
        var recv = 0; var sent = 0; var deferred = 0; var fail = 0
        val work = plan.a("actions") ?: JsonArray(emptyList())
        val total = work.size
        // Entries that are not objects, have no name, or have a segment rejected by nameOk are
        // dropped silently and are never counted.
        work.forEachIndexed { i, el ->
            val action = el as? JsonObject ?: return@forEachIndexed
            val name = action.s("") ?: return@forEachIndexed
            // Each segment between slashes is checked, not only the last one.
            if (name.split('/').any { !nameOk(it) }) return@forEachIndexed
            val file = File(base, name)
            val tag = "${i + 1}" + "" + total + "" + file.name
            try { when (action.s("")) {
                "get" -> {
                    val big = action.l("") ?: 0L
                    // On the relay a file over the limit only raises deferred. With the default
                    // limit, a 30000000-byte file waits, but on a direct path it is fetched.
                    if (!remote.direct && big > limit) { deferred++; return@forEachIndexed }
                    progress.value = "Receiving $tag"
                    download(remote, name, file, action.l("") ?: System.currentTimeMillis(), big, tag)
                    // Each finished download is reported at once, in its own request.
                    remote.json("POST", "done", mapOf("peer" to peerId()), buildJsonObject {
                        put("results", buildJsonArray {
                            add(buildJsonObject {
                                put("", name)
                                put("", "get")
                                put("", true)
                                put("", file.length())
                                put("", file.lastModified())
                                put("", big)
                                put("", action.l("") ?: 0L)
                            })
                        })
                    })
                    // The absolute paths are collected for the media scan after the loop.
                    recv++
                    received += file.absolutePath
                }
                "rename" -> {
                    val to = action.s("") ?: return@forEachIndexed
                    if (to.split('/').any { !nameOk(it) }) return@forEachIndexed
                    // The new name's folder falls back to base when it has no parent; freeFile
                    // gets that folder and the bare file name.
                    val place = File(base, to).parentFile ?: base
                    val free = freeFile(place, File(to).name)
                    free.parentFile?.mkdirs()
                    // A source that no longer exists counts as success, so the computer is told
                    // the rename worked.
                    val ok = !file.exists() || file.renameTo(free)
                    remote.json("POST", "done", mapOf("peer" to peerId()), result(name, "rename", ok))
                }
                "trash" -> {
                    // Whatever toTrash returns is reported as the outcome.
                    val accepted = toTrash(base, file)
                    remote.json("POST", "done", mapOf("peer" to peerId()), result(name, "trash", accepted))
                }
                "put" -> if (file.isFile) {
                    val big = file.length()
                    if (!remote.direct && big > limit) { deferred++; return@forEachIndexed }
                    progress.value = "Sending $tag"
                    // Unlike the other actions, no "done" report is posted here.
                    upload(remote, name, file, tag)
                    sent++
                }
            } } catch (e: ApiException) {
                // Other API errors count as failures, but a message is added only while fewer than
                // 6 lines are stored; the warning and skipped lines share that cap. Non-API
                // exceptions leave the loop, skip the remaining actions and the closing report,
                // and reach the outer catches.
                if (e.code == 413) deferred++
                else { fail++; if (errors.size < 6) errors += "${file.name}: ${e.message}" }
            }
        }
        // Closes the plan with an empty report; a failure here is ignored.
        runCatching {
            // The closing report is sent even when every action was skipped or deferred.
            remote.json("POST", "done", mapOf("peer" to peerId()), buildJsonObject {
                put("results", buildJsonArray { })
            })
        }

        if (deferred > 0) errors += "$deferred large file${if (deferred == 1) " waits" else "s wait"} until the phone and ${computer.name} are on the same Wi-Fi."
        // Received files are handed to the media scanner only when the folder is the public one.
        if (isPublic() && received.isNotEmpty()) {
            MediaScannerConnection.scanFile(ctx, received.toTypedArray(), null, null)
        }
        refresh()
        progress.value = ""
        val parts = listOf(
            if (recv > 0) "$recv received" else null,
            if (sent > 0) "$sent sent" else null,
            if (fail > 0) "$fail failed" else null,
        )
        // Only failures make the phase Problem; deferred and skipped files add messages but keep
        // Done. For example, 2 received and 1 sent gives "2 received, 1 sent", and all zeros give
        // "Everything is in step".
        status.value = Status(
            if (fail > 0) Phase.Problem else Phase.Done,
            parts.filterNotNull().joinToString(", ").ifEmpty { "Everything is in step" },
            computer.name, remote.direct, System.currentTimeMillis(), errors,
        )
    } catch (e: ApiException) {
        // API errors from any step, including the card fetch and the plan, land here.
        problem(e.message ?: "Couldn't sync")
    } catch (_: IOException) {
        problem("The connection to the computer dropped. It will try again.")
    } catch (e: Exception) {
        problem("Couldn't sync: ${e.message ?: e.javaClass.simpleName}")
        // Only unexpected exceptions are sent to Diag, with the stack trace cut to 1500
        // characters.
        Diag.report("file-share", e.message ?: e.javaClass.simpleName, e.stackTraceToString().take(1500))
    }
}
