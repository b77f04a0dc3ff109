package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppState(private val app: App) {
    /** Per-directory metadata. */
    val meta = MutableStateFlow<Map<String, DirMeta>>(emptyMap())

    /** Last plain prompt sent per session. */
    private val lastSent = ConcurrentHashMap<String, Sent>()

    /** Per-session activity, including the optimistic 'thinking' state. */
    val activity = MutableStateFlow<Map<String, Activity>>(emptyMap())

    /** Ids of helper sessions. */
    private val helperIds = mutableSetOf<String>()

    /** Directories a session was created in. */
    private val knownDirs = LinkedHashSet<String>()

    /** Fetch older messages by asking for 20 more than the current limit. */
    suspend fun loadOlder(id: String, before: String?) {
        val t = thread(id)
        // Only one page load at a time, and none once the server has returned a short page.
        if (!t.hasMore.value || t.loadingMore.value) return
        t.loadingMore.value = true
        try {
            val want = t.limit + 20
            val more = api.messages(id, before, want)
            // The limit grows only after a successful fetch, so a failed load retries the same
            // size next time.
            t.limit = want
            // A short page means nothing older is left: with a limit of 40 the request asks for
            // 60, and getting 55 back turns hasMore off.
            t.hasMore.value = more.size >= want
            // The fetched list replaces the thread's messages rather than being appended to them.
            t.setAll(more)
        } catch (e: Exception) {
            // A failed page load is ignored; the thread keeps what it has.
        } finally { t.loadingMore.value = false }
    }

    suspend fun createSession(dir: String): SessionInfo {
        knownDirs.add(dir)   // folder exists as soon as it has a conversation
        val s = api.createSession(dir); upsertSession(s); thread(s.id).setAll(emptyList()); return s
    }

    /** Send a prompt (with optional file attachments). Slash-commands that match the directory's command list are routed to the command endpoint in the background; a failed command surfaces as a Notice. */
    suspend fun sendPrompt(id: String, dir: String, text: String, model: ModelRef?, agent: String?, files: List<OutFile> = emptyList()) {
        // The model and agent are stored as the last choice before any send, even if the send
        // later fails.
        model?.let { app.store.setLastModel(it.key) }
        agent?.let { app.store.setLastAgent(it) }

        // Slash-command: route to /command endpoint; fall through to promptAsync if not a real command
        if (text.startsWith("/") && files.isEmpty()) {
            // "/review main" gives name "review" and args "main"; "/help" gives args "" because
            // substringAfter falls back to the empty string.
            val raw = text.drop(1)
            val name = raw.substringBefore(' ').trim()
            val args = raw.substringAfter(' ', "").trim()
            val cmds = meta.value[dir]?.commands.orEmpty()
            // An unknown name falls through and is sent as an ordinary prompt, slash included.
            if (cmds.any { it.name == name }) {
                // Optimistic busy status before the command is sent.
                setStatus(id, "busy", dir)
                // Send the command in the background; UI already has busy status
                app.scope.launch {
                    try {
                        api.command(id, dir, name, args, model, agent)
                    } catch (e: Throwable) {
                        notices.tryEmit(Notice.Failed(id, dir, titleOf(id), e.message ?: "Command failed"))
                    }
                }
                // Commands skip lastSent, image routing and auto-titling.
                return
            }
        }

        // If any image can't go to the chosen model, route: either describe via a vision model
        // (silently, into the prompt) or switch this message to a vision-capable model.
        val route = imageRoute(dir, model, files)
        if (route == null) {
            lastSent[id] = Sent(dir, text, model, agent, files, System.currentTimeMillis())
            api.promptAsync(id, dir, text, model, agent, files, system = systemFor(dir))
        } else {
            // Only a plain send is remembered in lastSent.
            lastSent.remove(id)
            if (route.second == "describe") {
                // Get a description of the images from a vision model, fold it into the prompt,
                // and send the image-free part with the user's chosen model.
                setStatus(id, "busy", dir)
                // Show 'thinking' right away; the describe call below can take a while.
                if (id !in helperIds && id.isNotBlank()) {
                    // Helper sessions and blank ids never get the 'thinking' state.
                    activity.update { (it[id] ?: Activity(id)).copy(status = "thinking", updatedAt = System.currentTimeMillis()).let { a -> it + (id to a) } }
                }
                val images = files.filter { it.mime.startsWith("image/") }
                val others = files - images.toSet()
                val desc = describeImages(dir, route.first, images)
                val visionModel = meta.value[dir]?.providers?.nameOf(route.first) ?: route.first.modelId
                val merged = buildString {
                    append(if (text.isBlank()) "Please look at the attached image." else text)
                    append("\n\n---\n[" + images.size + " image(s) attached — described by " +
                            visionModel + " because the current model can't see images]\n")
                    append(desc.ifBlank { "(no description returned)" })
                }
                // The images themselves are not sent; only their description and the non-image
                // files go to the chosen model.
                api.promptAsync(id, dir, merged, model, agent, others, system = systemFor(dir))
            } else {
                // Otherwise send this message to the routed vision-capable model.
                api.promptAsync(id, dir, text, route.first, agent, files, system = systemFor(dir))
            }
        }

        // Title the session from the prompt text, or from the first file's name if the text is blank.
        val named = text.ifBlank { files.firstOrNull()?.filename.orEmpty() }
        autoTitle(id, dir, named)
        // Optimistic busy so the sidebar/chat flips immediately.
        setStatus(id, "busy", dir)
    }
}
