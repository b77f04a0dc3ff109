/*
 * Keeps one session's messages in a map keyed by message id, each holding its parts keyed by part
 * id. setAll replaces the whole contents, while upsertInfo, upsertPart, delta and the remove
 * methods change single entries. Each change that alters the map rebuilds the messages flow as a
 * list sorted by message id, with each message's parts sorted by part id. Ids are compared as
 * plain strings, so display order follows their text order.
 */
package com.lormedor.ocremote.data

import kotlinx.coroutines.flow.MutableStateFlow

class SessionThread(val id: String) {
    /**
     * info can be replaced later, but parts stays the same map, so parts that arrive first are
     * kept.
     */
    private class MsgState(var info: MessageInfo, val parts: HashMap<String, Part> = HashMap())

    private val map = HashMap<String, MsgState>()

    /**
     * Replaced with a new sorted list by emit on every change, never edited in place.
     */
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val loaded = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)

    var limit = PAGE
    val hasMore = MutableStateFlow(false)
    val loadingMore = MutableStateFlow(false)

    /**
     * Replaces everything with a server snapshot and clears stale and error.
     */
    fun setAll(list: List<ChatMessage>) {
        map.clear()
        list.forEach { m -> map[m.info.id] = MsgState(m.info, HashMap(m.parts.associateBy { it.id })) }
        stale = false
        error.value = null
        loaded.value = true
        emit()
    }

    fun upsertInfo(info: MessageInfo) {
        val s = map[info.id]
        // Swapping only info keeps any parts already gathered under a placeholder.
        if (s == null) map[info.id] = MsgState(info) else s.info = info
        emit()
    }

    fun upsertPart(p: Part) {
        // A part can come before its message info, so a placeholder message is made to hold it
        // until upsertInfo replaces the info.
        map.getOrPut(p.messageId) { MsgState(MessageInfo.placeholder(p.messageId, p.sessionId)) }.parts[p.id] = p
        emit()
    }

    /**
     * Streams text into a part: with field "text", "hel" plus delta "lo" becomes "hello"; other
     * fields and part kinds are left as they are.
     */
    fun delta(messageId: String?, partId: String?, field: String, delta: String) {
        if (messageId == null || partId == null || delta.isEmpty()) return
        val s = map[messageId] ?: return   // deltas for unknown messages are ignored
        s.parts[partId] = when (val existing = s.parts[partId]) {
            // An unseen part id starts as a Text part whose text is the delta, tied to this
            // session's id.
            null -> Part.Text(partId, id, messageId, delta, false)
            is Part.Text -> if (field == "text") existing.copy(text = existing.text + delta) else existing
            is Part.Reasoning -> if (field == "text") existing.copy(text = existing.text + delta) else existing
            else -> existing
        }
        emit()
    }

    fun removeMessage(messageId: String?) {
        if (messageId != null && map.remove(messageId) != null) emit()
    }

    fun removePart(messageId: String?, partId: String?) {
        // A null id or a missing message or part changes nothing and emits nothing.
        if (map[messageId]?.parts?.remove(partId) != null) emit()
    }

    private fun emit() {
        messages.value = map.values
            .sortedBy { it.info.id }
            .map { s -> ChatMessage(s.info, s.parts.values.sortedBy { it.id }) }
    }

    /**
     * Cleared by setAll.
     */
    var stale = false

    var observers = 0
}
