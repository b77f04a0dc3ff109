package com.lormedor.ocremote.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.DirMeta
import com.lormedor.ocremote.data.FileDiff
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.data.PermissionReq
import com.lormedor.ocremote.data.QuestionReq
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.ui.components.PendingAttachment

// Small state readers, writers and callbacks used by the session screen.

private fun sessions(state: State<Map<String, SessionInfo>>) = state.value

private fun messages(state: State<List<ChatMessage>>) = state.value

private fun loaded(state: State<Boolean>) = state.value

private fun loadError(state: State<String?>) = state.value

private fun statuses(state: State<Map<String, String>>) = state.value

private fun perms(state: State<Map<String, PermissionReq>>) = state.value

private fun questions(state: State<Map<String, QuestionReq>>) = state.value

private fun metaMap(state: State<Map<String, DirMeta>>) = state.value

private fun liveDiffs(state: State<Map<String, List<FileDiff>>>) = state.value

private fun pickedModel(state: MutableState<String>) = state.value

private fun pickedAgent(state: MutableState<String>) = state.value

private fun imageMode(state: State<String>) = state.value

private fun imageModelPref(state: State<String>) = state.value

private fun cutOff(state: MutableState<Boolean>) = state.value

private fun lastDown(state: State<LocalServerService.Companion.Down?>) = state.value

private fun memory(state: State<Memory.State>) = state.value

private fun showJump(state: State<Boolean>) = state.value

private fun follow(state: MutableState<Boolean>) = state.value

private fun uploadMode(state: State<String>) = state.value

private fun autoUpload(state: MutableState<Float?>) = state.value

private fun pendingUpload(state: MutableState<Pair<String, List<PendingAttachment>>?>) = state.value

private fun uploadProgress(state: MutableState<Float?>) = state.value

private fun restoreDraft(state: MutableState<Pair<String, List<PendingAttachment>>?>) = state.value

private fun atBottom(state: State<Boolean>) = state.value

private fun hasMore(state: State<Boolean>) = state.value

private fun loadingMore(state: State<Boolean>) = state.value

private fun showModels(state: MutableState<Boolean>) = state.value

private fun confirmModel(state: MutableState<ModelRef?>) = state.value

private fun pendingSwitch(state: MutableState<Pair<String, List<PendingAttachment>>?>) =
    state.value

private fun showAgents(state: MutableState<Boolean>) = state.value

private fun menu(state: MutableState<Boolean>) = state.value

private fun voiceMode(state: MutableState<Boolean>) = state.value

private fun renaming(state: MutableState<Boolean>) = state.value

private fun deleting(state: MutableState<Boolean>) = state.value

private fun title(state: MutableState<String>) = state.value

/**
 * Each setter writes the given value as is, with no check, so null or empty values reach the
 * screen unchanged.
 */
private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPickedModel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPickedAgent(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCutOff(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFollow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setAutoUpload(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun setPendingUpload(
    state: MutableState<Pair<String, List<PendingAttachment>>?>,
    value: Pair<String, List<PendingAttachment>>?,
) {
    state.value = value
}

private fun setUploadProgress(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun setRestoreDraft(
    state: MutableState<Pair<String, List<PendingAttachment>>?>,
    value: Pair<String, List<PendingAttachment>>?,
) {
    state.value = value
}

private fun setShowModels(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setConfirmModel(state: MutableState<ModelRef?>, value: ModelRef?) {
    state.value = value
}

private fun setPendingSwitch(
    state: MutableState<Pair<String, List<PendingAttachment>>?>,
    value: Pair<String, List<PendingAttachment>>?,
) {
    state.value = value
}

private fun setShowAgents(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setVoiceMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRenaming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Closes the model sheet. Once the session has messages, a different model needs confirming;
 * otherwise the picked model is applied and remembered.
 */
private fun onModelPicked(
    it: ModelRef,
    model: ModelRef?,
    show: MutableState<Boolean>,
    messages: State<List<ChatMessage>>,
    confirm: MutableState<ModelRef?>,
    picked: MutableState<String>,
    app: App,
) {
    // The sheet is closed before branching, so it closes on both paths, including when a
    // confirmation follows.
    show.value = false
    // A different model is held in confirm instead of applied once the session has messages, so
    // the picked model stays unchanged until something else acts on confirm. Re-picking the
    // current model, or any pick in an empty session, applies at once.
    if (messages.value.isNotEmpty() && it != model) {
        confirm.value = it
    } else {
        // Only the model key string is kept in picked, not the whole ModelRef.
        picked.value = it.key
        // Only the direct path saves the model as the last one; a pick that waits in confirm is
        // not saved here.
        app.store.setLastModel(it.key)
    }
}

/**
 * Drops the pending switch and puts the held message back into the composer.
 */
private fun switchPendingDraft(
    text: String,
    files: List<PendingAttachment>,
    pendingSwitch: MutableState<Pair<String, List<PendingAttachment>>?>,
    restore: MutableState<Pair<String, List<PendingAttachment>>?>,
) {
    // Clearing pendingSwitch and filling restore together means the held text and files move back
    // to the composer rather than being dropped or kept in both places.
    pendingSwitch.value = null
    // Any draft already waiting in restore is replaced, not merged.
    restore.value = text to files
}

/** Applies and remembers the picked agent, then closes the agent sheet. */
private fun onAgentPicked(
    a: String,
    agent: MutableState<String>,
    sheet: MutableState<Boolean>,
    app: App,
) {
    // Unlike models, an agent is applied and saved without confirmation, even when the session
    // already has messages.
    agent.value = a
    app.store.setLastAgent(a)
    sheet.value = false
}
