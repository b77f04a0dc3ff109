package com.lormedor.ocremote.data

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lormedor.ocremote.App
import com.lormedor.ocremote.MainActivity
import com.lormedor.ocremote.R
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.service.Notifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Watches the chats on the user's other places - this phone's own server and each linked
 * computer - and publishes them as one combined [chats] list (busy or waiting first, then a few
 * recent idle ones per place), plus [places] for the location picker.
 *
 * One loop finds the places, lists their sessions, polls which are busy, and posts a notification
 * when one finishes or newly needs the user.
 */
object Elsewhere {
    val chats = MutableStateFlow<List<ElsewhereChat>>(emptyList())
    /** The other places available to switch to (the "Change location" choices), fresh each tick. */
    val places = MutableStateFlow<List<Place>>(emptyList())
    private val seen = HashMap<String, Seen>()
    private var job: Job? = null
    internal val poke = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var wantFull = true // set by refresh(); redo the full load next tick

    /** Start the loop once (app-level); a no-op if already running. */
    fun start(app: App) {
        if (job?.isActive == true) return
        job = app.scope.launch { loop(app) }
    }

    /** Ask for a fresh full load on the next tick. */
    fun refresh() { wantFull = true; poke.trySend(Unit) }

    /** The active remote server changed: drop everything known about the old one, then re-discover. */
    fun moved() {
        seen.clear(); chats.value = emptyList(); places.value = emptyList()
        refresh()
    }

    /** A session on a place was renamed - keep the published list in step. */
    fun renamed(key: String, id: String, title: String) {
        seen[key]?.sessions?.get(id)?.let { seen[key]!!.sessions = seen[key]!!.sessions + (id to it.copy(title = title)) }
        chats.value = chats.value.map { c ->
            if (c.place.key == key && c.session.id == id) c.copy(session = c.session.copy(title = title)) else c
        }
    }

    /** A session on a place was deleted - drop it from the published list immediately. */
    fun removed(key: String, id: String) {
        seen[key]?.let { it.sessions = it.sessions - id }
        chats.value = chats.value.filterNot { it.place.key == key && it.session.id == id }
    }

    /** Switch to a place by key ("phone" for this phone) - used by "Change location". */
    fun switchTo(app: App, key: String): Boolean {
        val place = places.value.find { it.key == key } ?: return false
        if (place.phone) app.backToPhone()
        else app.switchServer { app.store.useComputer(place.key, place.name, place.config.url, place.config.password) }
        return true
    }

    /**
     * Open a chat. [key] is "phone" (this phone) or a linked computer's id. If we're already on the
     * right place, don't touch the connection at all - just navigate. Only switch when we have to.
     */
    fun goTo(app: App, key: String, then: () -> Unit) {
        val active = app.store.config.value?.url
        val here = if (key == "phone") LocalRuntime.isLocalUrl(active)
            else app.store.computer.value?.id == key
        if (here) { then(); return }
        if (switchTo(app, key)) { then(); return } // listed places switch instantly (no reach check, see findPlaces)
        if (key == "phone") { app.backToPhone(); then(); return }
        app.scope.launch {
            // Not listed yet: look the places up again, then switch if it's there now.
            places.value = findPlaces(app)
            if (switchTo(app, key)) then()
        }
    }

    internal suspend fun loop(app: App) {
        while (true) {
            try {
                tick(app)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // best-effort: never let one bad poll kill the loop
            }
            val busy = chats.value.any { it.busy || it.waiting }
            val gap = when {
                places.value.isEmpty() -> if (app.foreground.value) 30_000L else 300_000L // idle: just watch for a place to appear
                app.foreground.value -> 8_000L
                busy -> 20_000L
                else -> 180_000L
            }
            withTimeoutOrNull(gap) { poke.receive() }
        }
    }

    /**
     * Find the other places worth listing. The phone's own server only counts when it is actually
     * running and isn't the active server. Remote computers come from the cloud's list and are
     * trusted by its `online` flag instead of probing each host; at most two are listed.
     */
    private suspend fun findPlaces(app: App): List<Place> {
        val activeUrl = app.store.config.value?.url?.trimEnd('/')
        val out = mutableListOf<Place>()

        // This phone - only when the local server is actually running.
        if (app.local.installed && !LocalRuntime.isLocalUrl(activeUrl) &&
            LocalServerService.state.value == LocalServerService.State.Running)
            out += Place("phone", "This phone", true,
                ServerConfig("http://127.0.0.1:4096", "opencode", app.store.localPassword()))

        // Remote computers, trusted from the cloud's online flag (no probe). Refresh the machine list
        // only when a full refresh was asked for or it's older than a minute; otherwise reuse it.
        if (app.cloud.signedIn) {
            val now = System.currentTimeMillis()
            if (now - computersAt > 60_000L || wantFull)
                runCatching { app.cloud.computers() }.getOrNull()?.let { computers = it; computersAt = now }
            val my = app.cloud.selfDeviceId()
            computers.filter { it.online && it.platform != "android" && it.id != my
                    && it.url.trimEnd('/') != activeUrl }.take(2)
                .forEach { c ->
                    out += Place(c.id, c.name, false,
                        ServerConfig(c.url, "pocketcrew", c.key))
                }
        }
        return out
    }

    private var computers: List<LinkedComputer> = emptyList()
    private var computersAt = 0L

    /**
     * Fast path: poll which sessions on [p] are busy or waiting, notify on changes, and report
     * whether a busy session is running that the listing hasn't seen yet.
     */
    private suspend fun loadStatus(app: App, p: Place, s: Seen): Boolean {
        val api = app.api
        val now = System.currentTimeMillis()
        val hot = s.sessions.values.filter { s.status[it.id] == "busy" || s.status[it.id] == "retry" || it.id in s.waiting }.map { it.directory }
        val recent = s.sessions.values.filter { now - it.updated < 30 * 60_000L }.map { it.directory }
        val dirs = (hot + recent + s.dirs.take(2)).distinct().take(6)
        val statusMap = HashMap<String, String>(); val waitingSet = HashSet<String>()
        // One dir's failed poll fails them all, so the last statuses stand and no false Done fires.
        coroutineScope {
            dirs.map { dir -> async {
                run {
                    (api.get("/session/status", dir, null, p.config) as? JsonObject)?.forEach { (id, v) ->
                        val t = ((v as? JsonObject)?.get("type") as? JsonPrimitive)?.content
                        if (t != null) statusMap[id] = t
                    }
                    objects(api.get("/permission", dir, null, p.config)).forEach { obj ->
                        (obj["sessionID"] as? JsonPrimitive)?.content?.let { waitingSet.add(it) }
                    }
                    objects(api.get("/question", dir, null, p.config)).forEach { obj ->
                        (obj["sessionID"] as? JsonPrimitive)?.content?.let { waitingSet.add(it) }
                    }
                }
            } }.awaitAll()
        }
        val prevStatus = s.status; val prevWaiting = s.waiting
        s.status = statusMap; s.waiting = waitingSet
        if (s.known) {
            for ((id, was) in prevStatus) {
                val ch = s.sessions[id] ?: continue
                val wasBusy = was == "busy" || was == "retry"
                val nowBusy = statusMap[id] == "busy" || statusMap[id] == "retry"
                if (wasBusy && !nowBusy && id !in waitingSet)
                    announce(app, p, ch, "Done · ${ch.title}", "Finished on ${p.name}", "done")
            }
            for (id in waitingSet - prevWaiting) {
                val ch = s.sessions[id] ?: continue
                announce(app, p, ch, "Needs you · ${ch.title}", "The agent on ${p.name} is waiting for your answer.", "attention")
            }
        }
        s.known = true
        return statusMap.any { (id, v) -> (v == "busy" || v == "retry") && id !in s.allIds }
    }

    /** The JSON objects in [e] when it is an array; empty otherwise. */
    internal fun objects(e: JsonElement?): List<JsonObject> =
        (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    /**
     * Heavy path: re-list the place's project dirs and their sessions, which also sets the dir set
     * to poll for status.
     */
    private suspend fun loadAll(app: App, p: Place, s: Seen) {
        val api = app.api
        val pi = (api.get("/path", config = p.config) as? JsonObject)?.let { PathInfo.parse(it) }
        val projects = objects(api.get("/project", config = p.config)).map { ProjectInfo.parse(it) }.sortedByDescending { it.updated }
        val dirs = projects.map { proj -> if (proj.worktree != "/" && proj.id != "global") proj.dir else (pi?.directory ?: pi?.home ?: "/") }.distinct().take(10)
        val lists = coroutineScope {
            dirs.map { dir -> async { runCatching { objects(api.get("/session", dir, null, p.config)).map { SessionInfo.parse(it) } }.getOrDefault(emptyList()) } }.awaitAll()
        }
        s.dirs = dirs
        s.allIds = lists.flatten().map { it.id }.toSet()
        s.sessions = lists.flatten().filter {
            it.parentId == null && it.title != HELPER_TITLE && it.title != "📷 image description"
        }.associateBy { it.id }
        s.fullAt = System.currentTimeMillis()
    }

    /**
     * Each tick, per place:
     *  1. a full listing refresh, only when asked for, when the place has never been loaded, or when
     *     the last one is stale (5 minutes in the foreground, 30 in the background);
     *  2. a status poll that sets who's busy and fires the done/needs-you notifications; if it sees
     *     a busy session the listing doesn't know yet, the full listing is redone right away.
     */
    private suspend fun tick(app: App) {
        val found = findPlaces(app)
        places.value = found
        seen.keys.retainAll(found.map { it.key }.toSet()) // forget places that went away
        if (found.isEmpty()) { chats.value = emptyList(); wantFull = false; return } // nothing else exists to watch
        val requested = wantFull; wantFull = false
        val now = System.currentTimeMillis()

        for (p in found) {
            val s = seen.getOrPut(p.key) { Seen() }

            // (1) full listing - only when asked or stale; if it fails, skip this place for now
            try {
                val stale = now - s.fullAt > (if (app.foreground.value) 5 * 60_000L else 30 * 60_000L)
                if (requested || s.fullAt == 0L || stale) loadAll(app, p, s)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }

            // (2) status poll (every tick) - a busy session not yet listed forces a full refresh
            // right away so it appears in the list instead of only being tracked.
            try {
                if (loadStatus(app, p, s) && System.currentTimeMillis() - s.fullAt > 30_000L) loadAll(app, p, s)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // try again next tick
            }
        }
        val out = mutableListOf<ElsewhereChat>()
        for (p in found) {
            val s = seen[p.key] ?: continue
            val chats = s.sessions.values.map { ElsewhereChat(p, it,
                s.status[it.id] == "busy" || s.status[it.id] == "retry",
                s.waiting.contains(it.id)) }
            out += chats.filter { it.busy || it.waiting }                       // running + needs-you first
            out += chats.filter { !it.busy && !it.waiting }.sortedByDescending { it.session.updated }.take(5) // then a few recent idle
        }
        chats.value = out
    }

    /** Per-place cache: everything needed to poll status cheaply and to compare across ticks. */
    private class Seen(
        var dirs: List<String> = emptyList(),
        var sessions: Map<String, SessionInfo> = emptyMap(),
        var allIds: Set<String> = emptySet(),             // every session id there, to spot brand-new ones
        var status: Map<String, String> = emptyMap(),     // id -> status type from the last poll
        var waiting: Set<String> = emptySet(),
        var fullAt: Long = 0L,
        var known: Boolean = false,                       // a baseline exists, so changes may notify
    )

    private fun announce(app: App, p: Place, chat: SessionInfo, title: String, text: String, channel: String) {
        if (!app.store.notifyEnabled.value) return
        if (!Notifier.canPost(app)) return
        val nid = ("elsewhere:" + chat.id).hashCode()
        val open = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("sessionId", chat.id)
            putExtra("directory", chat.directory)
            putExtra(EXTRA_PLACE, p.key)
        }
        val contentIntent = PendingIntent.getActivity(
            app, nid, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        runCatching {
            NotificationManagerCompat.from(app).notify(nid,
                NotificationCompat.Builder(app, channel).setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(title).setContentText(text).setAutoCancel(true)
                    .setPriority(if (channel == "attention") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent).build())
        }
    }

    /** Deep-link extra: which place to switch to before opening the chat given in "sessionId". */
    const val EXTRA_PLACE = "place"
}
