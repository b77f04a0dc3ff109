/*
 * Builds the chat input bar for one session and keeps its text in step with the store's
 * per-session draft, which seeds the field and is rewritten on each edit, dictation result and
 * send. Picked files load in their own coroutines into a state list, and a counter tracks the
 * loads still running. A draft handed back by the caller replaces the text and files, and
 * onDraftConsumed is then called. The trailing button is Stop, Send or Voice mode, chosen from
 * busy, whether there is anything to send and whether any load is still running.
 */
package com.lormedor.ocremote.ui.components

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

/**
 * The message field of a chat: text (kept as this chat's draft), attachments, dictation, the
 * model and agent pills, and send — or stop while the agent works.
 */
@Composable
fun Composer(
    busy: Boolean,
    modelName: String,
    agentName: String,
    onPickModel: () -> Unit,
    onPickAgent: () -> Unit,
    onSend: (String, List<PendingAttachment>) -> Unit,
    onStop: () -> Unit,
    imageNote: String?,
    consumeDraft: Pair<String, List<PendingAttachment>>?,
    onDraftConsumed: () -> Unit,
    onVoiceMode: () -> Unit,
    sessionId: String,
) {
    val ctx = LocalContext.current
    val store = App.instance.store
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Keyed on sessionId, so switching chats reads that chat's saved draft instead of keeping the
    // previous text.
    var text by remember(sessionId) { mutableStateOf(store.draft(sessionId)) }
    // Also keyed on sessionId, but attachments are never written to the store, so a new session
    // key starts with an empty list.
    val files = remember(sessionId) { mutableStateListOf<PendingAttachment>() }
    // Number of attachment loads still running; sending stays off while it is above zero.
    var loading by remember { mutableIntStateOf(0) }
    // Holds the last attach or microphone-permission error; a later successful load clears it.
    var attachError by remember { mutableStateOf<String?>(null) }

    // A send that failed or was cancelled hands its prompt and files back.
    LaunchedEffect(consumeDraft) {
        // Null means there is nothing to restore; the effect runs again only when consumeDraft
        // changes.
        val d = consumeDraft ?: return@LaunchedEffect
        text = d.first
        // The returned files replace the current ones rather than being added to them; the
        // restored text is not saved to the store until the next edit.
        files.clear(); files.addAll(d.second)
        onDraftConsumed()
    }

    // Each picked URI loads in its own coroutine; loading goes up before launch and down once the
    // load ends, whether it succeeded or failed, so picking three files shows 3 until all are
    // done.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { uri ->
            loading++
            scope.launch {
                // A failure keeps the exception's message, or a fixed text when it has none; a
                // success clears any earlier error.
                runCatching { AttachLoader.load(ctx, uri) }
                    .onSuccess { files += it; attachError = null }
                    .onFailure { attachError = it.message ?: "Couldn't attach that file" }
                loading--
            }
        }
    }

    // Remembered without keys, so one controller serves this composable until it leaves
    // composition, and it is destroyed then.
    val voice = remember { VoiceController(ctx) }
    DisposableEffect(voice) { onDispose { voice.destroy() } }
    // On grant dictation starts; on refusal the note line explains why.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) voice.start() else attachError = "The microphone permission is needed to dictate"
    }
    fun toggleDictation() {
        // When not listening, the tap only requests permission, and the launcher result starts
        // dictation; when listening, the tap finishes and appends what was heard.
        if (!voice.listening) { mic.launch(Manifest.permission.RECORD_AUDIO); return }
        scope.launch {
            val said = voice.finish().trim()
            // Example: text "Fix the bug  " and said "now" give "Fix the bug now"; blank text
            // gives just "now". Empty speech changes nothing.
            if (said.isNotEmpty()) { text = if (text.isBlank()) said else "${text.trimEnd()} $said"; store.setDraft(sessionId, text) }
        }
    }

    Surface(color = cs.surfaceContainer, shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AttachmentStrip(files, loading) { files.remove(it) }
            // The voice error wins over the attach error; imageNote shows only when there is no
            // error and at least one attachment has an image MIME type.
            val note = (voice.error ?: attachError) ?: imageNote?.takeIf { files.any { f -> f.mime.startsWith("image/") } }
            note?.let { Text(it, Modifier.padding(horizontal = 6.dp), style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant) }
            if (voice.needsFallback) com.lormedor.ocremote.voice.WhisperOffer()
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Pill(modelName, Icons.Rounded.AutoAwesome, onClick = onPickModel)
                // Both pill colours come from the lowercased agent name, with the background a
                // faint copy of the text colour.
                Pill(agentName, bg = agentColor(agentName.lowercase()).copy(alpha = .18f), fg = agentColor(agentName.lowercase()), onClick = onPickAgent)
            }
            Row(verticalAlignment = Alignment.Bottom) {
                IconButton(onClick = { pick.launch("*/*") }) { Icon(Icons.Rounded.AttachFile, "Attach") }
                // Every keystroke saves the draft, so reopening this session reads the same text
                // back through store.draft.
                TextField(
                    value = text,
                    onValueChange = { text = it; store.setDraft(sessionId, it) },
                    modifier = Modifier.weight(1f).heightIn(max = 180.dp),
                    placeholder = { Text(if (voice.listening) "Listening…" else "Message") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                IconButton(onClick = ::toggleDictation) {
                    Icon(Icons.Rounded.Mic, if (voice.listening) "Stop dictation" else "Dictate",
                        tint = if (voice.listening) cs.error else cs.onSurfaceVariant)
                }
                // Needs non-blank text or at least one file, with no load still running.
                val canSend = (text.isNotBlank() || files.isNotEmpty()) && loading == 0
                when {
                    // The order matters: while busy, Stop shows only when there is nothing to
                    // send, so typing during a running turn swaps Stop for Send; when idle with
                    // nothing to send, the button opens voice mode.
                    busy && !canSend -> FilledIconButton(onClick = onStop) { Icon(Icons.Rounded.Stop, "Stop") }
                    // Text and files are copied, and the field, the list and the stored draft are
                    // cleared, before onSend runs, so the callback gets a snapshot that
                    // consumeDraft can hand back if the send fails.
                    canSend -> FilledIconButton(onClick = {
                        val t = text.trim()
                        val f = files.toList()
                        text = ""; files.clear(); store.setDraft(sessionId, "")
                        onSend(t, f)
                    }) { Icon(Icons.AutoMirrored.Rounded.Send, "Send") }
                    else -> IconButton(onClick = onVoiceMode) { Icon(Icons.Rounded.GraphicEq, "Voice mode") }
                }
            }
        }
    }
}
