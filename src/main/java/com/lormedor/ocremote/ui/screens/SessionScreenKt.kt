package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.ui.components.EmptyState
import com.lormedor.ocremote.ui.components.PendingAttachment
import com.lormedor.ocremote.ui.components.Pill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Suggested first prompts shown before a session has any messages.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StartHints(modifier: Modifier, onPick: (String) -> Unit) {
    val hints = listOf(
        "Explain how this project is structured",
        "Find and fix failing tests",
        "Review the latest changes for bugs",
        "Add a README with setup steps",
    )
    Column(modifier = modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        EmptyState(Icons.Rounded.Terminal, "What should we build?", "Describe a task, or start with one of these.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pill passes its own hint text, unchanged, to onPick.
            hints.forEach { h -> Pill(h) { onPick(h) } }
        }
    }
}

/**
 * Resets the upload progress and starts sending the message and attachments
 * together with the picked folder.
 */
private fun onUploadFolderPicked(
    scope: CoroutineScope,
    uploadProgress: MutableState<Float?>,
    st: AppState,
    sessionId: String, dir: String,
    text: String, model: ModelRef?, agent: String?, files: List<PendingAttachment>,
    listState: LazyListState,
    snack: SnackbarHostState,
    pendingUpload: MutableState<Pair<String, List<PendingAttachment>>?>,
    follow: MutableState<Boolean>,
    folder: String,
) {
    // Progress is reset before launching, so the upload block always starts from 0 rather than a
    // previous run's value.
    setUploadProgress(uploadProgress, 0f)
    scope.launch(block = uploadFolderSendBlock(st, sessionId, dir, text, model, agent, files, folder,
        listState, snack, uploadProgress, pendingUpload, follow))
}

/** Sends the message unless an attachment is folder-only, in which case the user is told instead. */
private fun sendAfterUploads(
    files: List<PendingAttachment>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    pendingUpload: MutableState<Pair<String, List<PendingAttachment>>?>,
    st: AppState,
    sessionId: String,
    dir: String,
    text: String,
    model: ModelRef?,
    agent: String?,
    listState: LazyListState,
    follow: MutableState<Boolean>,
) {
    // Only the first folder-only attachment is reported, even if several are present; an empty
    // list has none, so it goes straight to sending.
    val f = files.firstOrNull { it.folderOnly }
    if (f != null) {
        // A folder-only attachment stops the send; the user gets a message about it.
        scope.launch(block = folderOnlyAttachmentBlock(snack, f))
        // Returning here leaves pendingUpload set, so the pending text and attachments are kept
        // rather than cleared.
        return
    }
    // Cleared synchronously before the send coroutine is launched, so the pending state is already
    // null when the block starts.
    setPendingUpload(pendingUpload, null)
    scope.launch(block = sendAllBlock(st, sessionId, dir, text, model, agent, files, listState, follow, snack))
}

/**
 * Clears the pending upload and puts the user's text and attachments back
 * into the composer.
 */
private fun restoreDraftOnFailure(
    text: String,
    files: List<PendingAttachment>,
    pendingUpload: MutableState<Pair<String, List<PendingAttachment>>?>,
    restoreDraft: MutableState<Pair<String, List<PendingAttachment>>?>,
) {
    setPendingUpload(pendingUpload, null)
    // The text and files go back as one pair, matching the shape of pendingUpload.
    setRestoreDraft(restoreDraft, text to files)
}
