/*
 * Renders one chat session: it subscribes to the shared app state and to this session's thread
 * flows, derives the busy flag, model, agent and message rows from them, and lays out the message
 * list, a question or permission dock and the composer inside a Scaffold. A send goes from the
 * Composer through an image-routing check into sendNow, which opens the upload sheet, saves
 * attachments into the project before sending, or sends directly; failed or cancelled paths hand
 * the prompt back through restoreDraft. The model, agent, switch, rename, delete, upload and voice
 * dialogs outside the Scaffold are driven by nullable or boolean state held in SessionScreen. The
 * list is a reversed LazyColumn where index 0 is the newest row, a followStream flag decides
 * whether new rows pull it down, and a near-top trigger pages older messages in. Small state
 * reader and writer helpers follow the screen.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.DirMeta
import com.lormedor.ocremote.data.FileDiff
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.data.PermissionReq
import com.lormedor.ocremote.data.QuestionReq
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.ui.components.AgentSheet
import com.lormedor.ocremote.ui.components.Composer
import com.lormedor.ocremote.ui.components.EmptyState
import com.lormedor.ocremote.ui.components.MessageItem
import com.lormedor.ocremote.ui.components.ModelSheet
import com.lormedor.ocremote.ui.components.PendingAttachment
import com.lormedor.ocremote.ui.components.PermissionDock
import com.lormedor.ocremote.ui.components.Pill
import com.lormedor.ocremote.ui.components.QuestionDock
import com.lormedor.ocremote.ui.components.UploadSheet
import com.lormedor.ocremote.ui.components.buildRows
import com.lormedor.ocremote.ui.components.isOpen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SessionScreen(
    sessionId: String,
    directory: String,
    onBack: () -> Unit,
    onDiff: () -> Unit,
    onFiles: () -> Unit
) {
    // App.instance supplies the shared state (st) and the persisted store; every network call
    // below goes through st with this session's id and resolved directory.
    val app = App.instance
    val st = app.state
    val ctx = LocalContext.current

    // Count this screen as an observer of the thread while it is shown.
    val thread = remember(sessionId) { st.thread(sessionId) }
    // Keyed on sessionId, and the dispose lambda captures the thread it incremented, so switching
    // sessions decrements the old thread before the new one is counted.
    DisposableEffect(sessionId) {
        thread.observers += 1
        onDispose {
            thread.observers -= 1
        }
    }

    val sessions by st.sessions.collectAsStateWithLifecycle()
    // The session may be absent from the map until the list has been fetched, so session and
    // everything read from it can be null here.
    val session = sessions[sessionId]
    // An explicit directory argument wins; otherwise the session's own directory is used, and the
    // result is empty when neither is known.
    val dir = directory.ifBlank { session?.directory ?: "" }

    LaunchedEffect(sessionId, dir) {
        // A blank dir skips opening; because dir is a key, the effect runs again and opens the
        // session once the sessions map supplies a directory.
        if (dir.isNotBlank()) st.openSession(sessionId, dir)
    }

    val messages by thread.messages.collectAsStateWithLifecycle()
    val loaded by thread.loaded.collectAsStateWithLifecycle()
    val loadErr by thread.error.collectAsStateWithLifecycle()
    val hasMore by thread.hasMore.collectAsStateWithLifecycle()
    val loadingMore by thread.loadingMore.collectAsStateWithLifecycle()
    val statuses by st.statuses.collectAsStateWithLifecycle()
    val perms by st.permissions.collectAsStateWithLifecycle()
    val questions by st.questions.collectAsStateWithLifecycle()
    val meta by st.meta.collectAsStateWithLifecycle()
    val liveDiffs by st.diffs.collectAsStateWithLifecycle()

    // Project metadata (providers, agents) is looked up by directory, so prj is null until meta
    // for this dir has been loaded.
    val prj = meta[dir]
    val status = statuses[sessionId]
    // "retry" counts as busy, so the composer, the cut-off check and the delete flow treat a
    // retrying session like a running one.
    val busy = status == "busy" || status == "retry"
    // Only this session's permission requests, ordered by ascending created value, so first()
    // below is the one with the smallest created value.
    val myPerms = perms.values.filter { it.sessionId == sessionId }.sortedBy { it.created }
    // At most one question is shown; if several match, the first in the map's iteration order is
    // taken.
    val myQuestion = questions.values.firstOrNull { it.sessionId == sessionId }

    // Per-screen override of model/agent. Backed by rememberSaveable so it
    // survives configuration changes; reset when the user switches to a
    // different session because rememberSaveable is recreated with a new key.
    var pickedModel by rememberSaveable(sessionId) { mutableStateOf<String?>(null) }
    var pickedAgent by rememberSaveable(sessionId) { mutableStateOf<String?>(null) }

    // What the next message will use: an explicit pick, else the model of the
    // last user message, else the last picked model if still offered, else
    // the workspace default.
    val lastUser = messages.lastOrNull { it.info.isUser }?.info
    // Worked case: no pick and no prior user message, lastModel "a/x". If the project lists "a/x"
    // it is used; if it lists models without it, the default is used; if prj, providers or models
    // is null, any() yields null, null != false is true, and "a/x" is kept.
    val model = ModelRef.parse(pickedModel)
        ?: lastUser?.model
        ?: ModelRef.parse(app.store.lastModel)?.takeIf { lm -> prj?.providers?.models?.any { it.ref == lm } != false }
        ?: prj?.providers?.defaultRef()
    // The agent falls back the same way, ending at the literal "build" when nothing else is set.
    val agent = pickedAgent ?: lastUser?.agent ?: app.store.lastAgent ?: "build"
    // Display name comes from the provider list, else the raw model id, else the word "Model" when
    // no model could be resolved at all.
    val pickedModelName = prj?.providers?.nameOf(model) ?: model?.modelId ?: "Model"

    // Note for the composer when an attached image would be routed to another
    // model. The image settings are keys so the note updates when they change.
    val imageMode by app.store.imageMode.collectAsStateWithLifecycle()
    val imageModelPref by app.store.imageModel.collectAsStateWithLifecycle()
    // imageRoute is asked how a PNG attachment would be routed under the current model;
    // remembering on these keys avoids calling it on every recomposition.
    val imageNote = remember(model, prj?.providers, imageMode, imageModelPref) {
        val route = st.imageRoute(
            dir, model, listOf(com.lormedor.ocremote.data.OutFile("image/png", "", ""))
        )
        // A null route means the current model handles images itself, so no note is shown.
        when {
            route == null -> null
            // "describe" means one model reads the image and the picked model answers; any other
            // second value means the whole message goes to the routed model.
            route.second == "describe" ->
                "Image will be read by ${prj?.providers?.nameOf(route.first) ?: route.first.modelId}, then answered by $pickedModelName"
            else -> "This message goes to ${prj?.providers?.nameOf(route.first) ?: route.first.modelId} ($pickedModelName can't see images)"
        }
    }

    // Whether any tool step in the chat is still open.
    val hasOpenStep = remember(messages) {
        // Recomputed only when the message list instance changes; it feeds the cut-off check below
        // as a key.
        messages.any { m -> m.parts.any { it is Part.Tool && it.isOpen() } }
    }
    // Reset to false whenever the screen switches session.
    var cutOff by remember(sessionId) { mutableStateOf(false) }

    // A tool step still open while the session is idle may be a cut-off reply:
    // ask the server a few times, then mark it if the step is still open.
    LaunchedEffect(sessionId, dir, status, hasOpenStep) {
        // Cleared at the start of every run, so any change of status, dir or open-step state first
        // removes a previous cut-off mark.
        cutOff = false
        // Only an idle session with a known status, a directory and at least one open tool step is
        // checked.
        if (status == null || busy || !hasOpenStep || dir.isBlank()) return@LaunchedEffect
        repeat(6) { attempt ->
            delay(if (attempt == 0) 2500L else 6000L)
            // true ends the check and marks the reply; false ends it without marking; null means
            // no answer yet and leads to the next attempt.
            when (st.confirmIdle(sessionId, dir)) {
                true -> {
                    // Reads thread.messages.value rather than the captured messages, because new
                    // messages may have arrived during the delays without restarting this effect.
                    cutOff = thread.messages.value.any { m -> m.parts.any { it is Part.Tool && it.isOpen() } }
                    return@LaunchedEffect
                }
                false -> return@LaunchedEffect
                null -> {}
            }
        }
    }

    // True when the configured server URL is local to the device; it is passed to every message
    // row.
    val onPhone = LocalRuntime.isLocalUrl(app.store.config.collectAsStateWithLifecycle().value?.url)
    val lastDown by LocalServerService.lastDown.collectAsStateWithLifecycle()

    // buildRows and st.busySince run only when one of these keys changes; the trailing lambda
    // turns a model reference into its provider display name.
    val rows = remember(messages, busy, status, prj?.providers, cutOff) {
        // asReversed gives a newest-first view, so row 0 is the newest row, matching the reversed
        // LazyColumn and the scrollToItem(0) calls.
        buildRows(messages, busy, status == "retry", st.busySince(sessionId), cutOff) { prj?.providers?.nameOf(it) }
    }.asReversed()

    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Held as a State object rather than delegated, because it is passed as is to the top bar.
    val memoryState = Memory.state.collectAsStateWithLifecycle()

    // Refresh memory once the session is no longer busy.
    LaunchedEffect(busy) { if (!busy) Memory.refreshSoon() }

    // Jump button shows once we've scrolled past the newest 2 items.
    val jump by remember { derivedStateOf { list.firstVisibleItemIndex > 1 } }
    // Starts true so the newest rows stay in view until the user scrolls away.
    var followStream by remember { mutableStateOf(true) }
    // Upload preference (Settings → Storage).
    val uploadMode by app.store.uploadMode.collectAsStateWithLifecycle()
    // 0..1 while attachments are saved into the project before sending.
    var autoUpload by remember { mutableStateOf<Float?>(null) }
    // Non-null while the upload sheet is open for the "ask" mode; holds the prompt and files
    // waiting for a decision.
    var pendingUpload by remember { mutableStateOf<Pair<String, List<PendingAttachment>>?>(null) }
    // Progress of an upload started from that sheet, null when none is running.
    var uploadProgress by remember { mutableStateOf<Float?>(null) }
    // A failed or cancelled send hands its prompt + attachments back here so the
    // Composer restores them.
    var restoreDraft by remember { mutableStateOf<Pair<String, List<PendingAttachment>>?>(null) }
    // True while the newest row is (nearly) in view.
    val atBottom by remember {
        // firstVisibleItemScrollOffset is in pixels; with reverse layout, index 0 with less than
        // 120 px scrolled counts as the bottom.
        derivedStateOf { list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 120 }
    }
    var showModels by remember { mutableStateOf(false) }
    // Picking a model only stages it (pickedModel); the swap takes effect on
    // the next send, so it is confirmed first.
    var confirmModel by remember { mutableStateOf<ModelRef?>(null) }
    // A message whose images would go to another model waits here for
    // confirmation. Cancelling restores the draft.
    var pendingSwitch by remember { mutableStateOf<Pair<String, List<PendingAttachment>>?>(null) }
    // Holds the composer's send function so the confirm dialog can call it.
    val sendNowRef = remember { arrayOfNulls<(String, List<PendingAttachment>) -> Unit>(1) }
    var showAgents by remember { mutableStateOf(false) }
    // Menu, voice, rename and delete flags are kept as MutableState objects so the holders
    // themselves can go to the top bar, while this function reads and clears them through the
    // delegated vars below.
    val menuState = remember { mutableStateOf(false) }
    // Realtime voice mode for this session.
    val voiceState = remember { mutableStateOf(false) }
    var showVoice by voiceState
    val renamingState = remember { mutableStateOf(false) }
    var renaming by renamingState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState

    // Auto-follow the stream: a scroll gesture follows only if it ends at the
    // bottom; coming back to the bottom follows again.
    LaunchedEffect(list.isScrollInProgress, atBottom) {
        // Worked case: the user drags up, atBottom turns false mid-gesture, followStream becomes
        // false and stays false after the fling; scrolling back to the bottom sets it true again.
        if (list.isScrollInProgress) followStream = atBottom
        else if (atBottom) followStream = true   // back at the bottom: follow again
    }
    // rows.size also keys the effect, so new rows scroll even if the first key stays.
    LaunchedEffect(rows.firstOrNull()?.key, rows.size, followStream) {
        // Skips the scroll when the list already sits exactly at item 0, offset 0; a new row
        // changes the first key or the size and pulls the list down only while following.
        if (followStream && rows.isNotEmpty() &&
            (list.firstVisibleItemIndex != 0 || list.firstVisibleItemScrollOffset != 0)
        ) list.scrollToItem(0)
    }

    // Live diffs win over the session's stored file count.
    val changedFiles = liveDiffs[sessionId]?.size ?: session?.files ?: 0

    // SessionTopBar is called with positional arguments and its result invoked at once, so the
    // argument order must match its parameters; in the body, padding then consumeWindowInsets(pad)
    // keeps imePadding from adding the insets the Scaffold already applied.
    Scaffold(
        topBar = {
            SessionTopBar(
                renamingState, session, busy, dir, myPerms, myQuestion, onBack, onDiff, onFiles,
                changedFiles, voiceState, menuState, scope, st, sessionId, memoryState, snack, deletingState,
            )()
        },
        snackbarHost = { SnackbarHost(snack) }
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .consumeWindowInsets(pad)
                .imePadding()
                .fillMaxSize()
        ) {
            // Messages area with optional jump-to-latest overlay
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
                // The error view replaces the skeleton only before the first page has loaded; once
                // loaded, the list stays visible whatever thread.error holds.
                if (!loaded && loadErr != null) {
                    // First page failed: show the error with a retry instead
                    // of the skeleton.
                    EmptyState(
                        Icons.Rounded.Refresh, "Couldn't load this session",
                        loadErr ?: "", Modifier.align(Alignment.Center)
                    ) {
                        // The retry calls openSession directly, because the LaunchedEffect above
                        // does not rerun while its keys are unchanged.
                        TextButton(onClick = { scope.launch { st.openSession(sessionId, dir) } }) {
                            Text("Retry")
                        }
                    }
                } else if (!loaded) {
                    com.lormedor.ocremote.ui.components.SkeletonChat(Modifier.align(Alignment.TopCenter))
                } else if (rows.isEmpty()) {
                    // A tapped hint is sent at once with the current model and agent through
                    // SendPromptAction, whose result is invoked in the coroutine.
                    StartHints(Modifier.align(Alignment.Center)) { hint ->
                        scope.launch { SendPromptAction(st, sessionId, dir, hint, model, agent, snack)() }
                    }
                } else {
                    // Rows come newest-first; reverse layout keeps the newest
                    // row at the bottom, next to the composer.
                    // Older messages load when the oldest rows come into view.
                    val nearTop by remember {
                        // With reverse layout the highest index is the oldest row, drawn at the
                        // top of the screen.
                        derivedStateOf {
                            val info = list.layoutInfo
                            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
                            // Example: with 20 items, loading starts once item 17 or higher is
                            // visible; the "older" button item counts toward the total while
                            // hasMore is true.
                            info.totalItemsCount > 0 && lastVisible >= info.totalItemsCount - 3
                        }
                    }
                    // rows.size is a key so that, when a loaded page still leaves the top in view,
                    // another page is requested; failures are swallowed here and no error is
                    // shown.
                    LaunchedEffect(nearTop, hasMore, rows.size) {
                        if (nearTop && hasMore) {
                            runCatching { st.loadOlder(sessionId, dir) }
                        }
                    }
                    // List state is passed positionally as the second argument; Alignment.Bottom
                    // packs a short chat next to the composer.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        list,
                        reverseLayout = true,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom)
                    ) {
                        // Stable row keys keep each item's state when rows are inserted at index
                        // 0; contentType by class name lets items of the same row type be reused.
                        items(
                            rows,
                            key = { it.key },
                            contentType = { it::class.simpleName }
                        ) { row ->
                            MessageItem(
                                row = row,
                                cutOff = cutOff,
                                lastDown = lastDown,
                                onPhone = onPhone,
                                context = ctx,
                                onReply = { text -> scope.launch {
                                    // Replies from a message row are sent with no attachments and
                                    // skip the upload and image-routing paths; a failure shows a
                                    // snackbar.
                                    runCatching { st.sendPrompt(sessionId, dir, text, model, agent, emptyList()) }
                                        .onFailure { snack.showSnackbar(it.message ?: "Send failed") }
                                } },
                            )
                        }
                        // Added after all rows, so with reverse layout the button sits at the very
                        // top, above the oldest message.
                        if (hasMore) {
                            item(key = "older") {
                                // Tap-to-load fallback next to the automatic
                                // near-top trigger: either one is enough.
                                Box(
                                    Modifier.fillMaxWidth().padding(8.dp),
                                    Alignment.Center
                                ) {
                                    // Disabled while a page is loading, so taps can't stack
                                    // requests; the near-top trigger above is not gated this way.
                                    OutlinedButton(
                                        onClick = { scope.launch {
                                            runCatching { st.loadOlder(sessionId, dir) }
                                        } },
                                        enabled = !loadingMore
                                    ) { Text(if (loadingMore) "Loading…" else "Load older messages") }
                                }
                            }
                        }
                    }
                }

                androidx.compose.animation.AnimatedVisibility(
                    visible = jump,
                    enter = androidx.compose.animation.fadeIn() + androidx.compose.animation.scaleIn(),
                    exit = androidx.compose.animation.fadeOut() + androidx.compose.animation.scaleOut(),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
                ) {
                    // Turning following back on before scrolling keeps the list pinned as new rows
                    // stream in.
                    SmallFloatingActionButton(
                        onClick = { followStream = true; scope.launch { list.scrollToItem(0) } },
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        Icon(Icons.Rounded.KeyboardArrowDown, "Jump to latest")
                    }
                }
            }

            // A pending question takes the dock before permission requests.
            if (myQuestion != null) {
                // The question is captured in a val so the callbacks act on this request even if
                // the state map changes before they run.
                val q = myQuestion
                QuestionDock(
                    request = q,
                    onSend = { answers -> scope.launch { sendAnswer(st, q, answers, snack) } },
                    onReject = { scope.launch { dismissQuestion(st, q, snack) } }
                )
            } else if (myPerms.isNotEmpty()) {
                // Only the permission request with the smallest created value is shown; remaining
                // tells the dock how many of this session's requests are waiting.
                val p = myPerms.first()
                PermissionDock(
                    request = p,
                    remaining = myPerms.size,
                    onReply = { reply -> scope.launch { replyPermission(st, p, reply, snack) } }
                )
            }

            // Progress while attachments are saved to "_uploads/" before the
            // message is sent.
            autoUpload?.let { p ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        "Saving files to _uploads/",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The reported fraction is clamped to 0..1 before display.
                    LinearProgressIndicator(
                        { p.coerceIn(0f, 1f) }, Modifier.weight(1f)
                    )
                }
            }

            // Sends a prompt: "ask" opens the upload sheet; otherwise files are
            // saved into the project first (always for folder-only files), or
            // the prompt is sent directly.
            fun sendNow(text: String, files: List<PendingAttachment>) {
                // folderOnly attachments can't go without being saved, so they force the
                // save-first path even when the upload mode is "off".
                val big = files.any { it.folderOnly }
                // Branches, traced: files with mode "ask" open the sheet; files with any mode but
                // "off", or with a folder-only file, are saved to "_uploads" then sent; everything
                // else, including a prompt with no files, is sent directly.
                if (files.isNotEmpty() && uploadMode == "ask") {
                    pendingUpload = text to files
                } else if (files.isNotEmpty() && (uploadMode != "off" || big)) {
                    scope.launch {
                        // Setting 0 makes the progress row appear; the callback passed to
                        // uploadAndSend moves it forward.
                        autoUpload = 0f
                        val r = runCatching {
                            st.uploadAndSend(
                                sessionId, dir, text, model, agent,
                                files.map { it.toOut() }, "_uploads", true, { autoUpload = it }
                            )
                        }
                        // Cleared on success and on failure alike, so the progress row never
                        // outlives the attempt.
                        autoUpload = null
                        r.onSuccess {
                            followStream = true
                            list.scrollToItem(0)
                        }
                        val e = r.exceptionOrNull() ?: return@launch
                        // With a folder-only file no "Send to AI only" action is offered, so the
                        // only outcome is the draft being restored.
                        val res = snack.showSnackbar(
                            "Couldn't save the files in the project: " + (e.message ?: "upload failed"),
                            actionLabel = if (big) null else "Send to AI only",
                            duration = SnackbarDuration.Long
                        )
                        // Dismissing or letting the long snackbar time out gives the prompt and
                        // files back to the composer.
                        if (res != SnackbarResult.ActionPerformed) {
                            restoreDraft = text to files
                            return@launch
                        }
                        // The chosen fallback sends the attachments straight to the model without
                        // saving them.
                        runCatching { st.sendPrompt(sessionId, dir, text, model, agent, files.map { it.toOut() }) }
                            .onSuccess {
                                followStream = true
                                list.scrollToItem(0)
                            }
                            .onFailure { snack.showSnackbar(it.message ?: "Couldn't send") }
                    }
                } else {
                    scope.launch {
                        runCatching { st.sendPrompt(sessionId, dir, text, model, agent, files.map { it.toOut() }) }
                            .onSuccess {
                                followStream = true
                                list.scrollToItem(0)
                            }
                            .onFailure { snack.showSnackbar(it.message ?: "Couldn't send") }
                    }
                }
            }
            // The ref is refreshed on every composition of this Column, so the switch dialog
            // outside it calls the latest sendNow with the current model, agent and upload mode.
            sendNowRef[0] = ::sendNow

            // The agent name is shown with its first character upper-cased; restoreDraft is handed
            // to the composer as consumeDraft, and onDraftConsumed clears it so a draft is
            // restored only once.
            Composer(
                busy = busy,
                modelName = pickedModelName,
                agentName = agent.replaceFirstChar { it.uppercase() },
                onPickModel = { showModels = true },
                onPickAgent = { showAgents = true },
                onSend = { text, files ->
                    // Images that would go to another model ask first.
                    val route = st.imageRoute(dir, model, files.map { it.toOut() })
                    if (route != null && route.second != "describe") {
                        // Only routes that send the whole message to another model ask for
                        // confirmation; a null route or a "describe" route goes straight to
                        // sendNow.
                        pendingSwitch = text to files
                    } else sendNow(text, files)
                },
                onStop = { scope.launch { AbortAction(st, sessionId, dir, snack)() } },
                imageNote = imageNote,
                consumeDraft = restoreDraft,
                onDraftConsumed = { restoreDraft = null },
                onVoiceMode = { showVoice = true },
                sessionId = sessionId,
            )
        }
    }

    // Full-screen realtime voice mode, launched from the composer's mic button.
    if (showVoice) {
        // Receives the model and agent resolved for this composition, so a pending pick applies to
        // voice mode as well.
        com.lormedor.ocremote.voice.VoiceModeDialog(
            sessionId = sessionId,
            dir = dir,
            model = model,
            agent = agent,
            onClose = { showVoice = false },
        )
    }

    if (showModels) {
        // An empty list is shown when the project's providers are not loaded.
        val providers = prj?.providers?.models ?: emptyList()
        ModelSheet(
            models = providers,
            current = model,
            onPick = { ref ->
                // Picking the current model just closes the sheet; a new chat
                // takes the pick directly, a running one asks first.
                showModels = false
                if (ref != model) {
                    // With no messages yet there is no running chat to disturb, so the pick is
                    // applied and stored as the last model at once.
                    if (messages.isEmpty()) {
                        pickedModel = ref.key
                        app.store.setLastModel(ref.key)
                    } else confirmModel = ref
                }
            },
            onDismiss = { showModels = false }
        )
    }

    // Confirming stages the new model for this chat and stores it as the last model; dismissing
    // leaves both unchanged.
    confirmModel?.let { to ->
        AlertDialog(
            onDismissRequest = { confirmModel = null },
            confirmButton = {
                TextButton(onClick = {
                    pickedModel = to.key
                    app.store.setLastModel(to.key)
                    confirmModel = null
                }) { Text("Switch") }
            },
            dismissButton = {
                TextButton(onClick = { confirmModel = null }) { Text("Keep $pickedModelName") }
            },
            title = { Text("Switch model?") },
            text = {
                Text(
                    "This chat is using $pickedModelName. From the next message it " +
                        "will use ${prj?.providers?.nameOf(to) ?: to.modelId}."
                )
            }
        )
    }

    // Images the chosen model can't see would go to another model: confirm
    // first. Cancelling restores the typed draft.
    pendingSwitch?.let { (text, files) ->
        val route = st.imageRoute(dir, model, files.map { it.toOut() })
        // The route is recomputed while the dialog is shown; a null target makes the text fall
        // back to "an image model".
        val target = route?.first
        AlertDialog(
            onDismissRequest = {
                pendingSwitch = null
                restoreDraft = text to files
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingSwitch = null
                    sendNowRef[0]?.invoke(text, files)
                }) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingSwitch = null
                    restoreDraft = text to files
                }) { Text("Cancel") }
            },
            title = { Text("Send to another model?") },
            text = {
                Text(
                    "$pickedModelName can't see images, so this message would go to " +
                        (target?.let { t -> prj?.providers?.nameOf(t) ?: t.modelId } ?: "an image model") +
                        " instead."
                )
            }
        )
    }

    if (showAgents) {
        // An empty list is shown until the project's agents are loaded.
        val agents = prj?.agents ?: emptyList()
        AgentSheet(
            agents = agents,
            current = agent,
            onPick = { name ->
                // Used by this chat and remembered as the default for new ones.
                pickedAgent = name
                app.store.setLastAgent(name)
                showAgents = false
            },
            onDismiss = { showAgents = false }
        )
    }

    // Deletion is confirmed first; the dialog closes before the network calls start.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    scope.launch {
                        // A running session is aborted first and any abort failure is ignored;
                        // only a successful delete leaves the screen, and a failure shows its
                        // message.
                        if (busy) runCatching { st.abort(sessionId, dir) }
                        runCatching { st.deleteSession(sessionId, dir) }
                            .onSuccess { onBack() }
                            .onFailure { snack.showSnackbar(it.message.orEmpty()) }
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = false }) { Text("Cancel") }
            },
            title = { Text("Delete chat?") },
            text = { Text("“${session?.title ?: "this chat"}” will be removed permanently.") }
        )
    }

    if (renaming) {
        // The field starts from the current title; the dialog leaves composition when closed, so
        // reopening starts from the title again.
        var name by remember { mutableStateOf(session?.title ?: "") }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming = false
                        scope.launch {
                            // The dialog is already closed here, so a failed rename only shows a
                            // snackbar and the typed name is lost.
                            runCatching { st.renameSession(sessionId, dir, name) }
                                .onFailure { snack.showSnackbar(it.message.orEmpty()) }
                        }
                    },
                    enabled = name.isNotBlank()
                ) { Text("Rename") }
            },
            dismissButton = {
                TextButton(onClick = { renaming = false }) { Text("Cancel") }
            },
            title = { Text("Rename chat") },
            text = {
                OutlinedTextField(name, { name = it }, singleLine = true)
            }
        )
    }

    // Upload sheet for the "ask" upload mode: save the files to a chosen
    // folder and send, send without saving, or close and get the draft back.
    pendingUpload?.let { (text, files) ->
        UploadSheet(
            dir,
            files,
            uploadProgress,
            { target ->
                scope.launch {
                    // Upload to the folder picked in the sheet; progress is shown inside the sheet
                    // rather than in the row above the composer.
                    uploadProgress = 0f
                    val r = runCatching {
                        st.uploadAndSend(
                            sessionId, dir, text, model, agent,
                            files.map { it.toOut() }, target, true, { p -> uploadProgress = p }
                        )
                    }
                    uploadProgress = null
                    // Only success closes the sheet and scrolls to the newest row.
                    if (r.isSuccess) {
                        pendingUpload = null
                        followStream = true
                        list.scrollToItem(0)
                    }
                    // On failure the sheet stays open so the user can retry or close.
                    r.exceptionOrNull()?.let { snack.showSnackbar(it.message ?: "Upload failed") }
                }
            },
            {
                // Sending without saving closes the sheet before the request, so a failure leaves
                // only the snackbar and the draft is not restored.
                pendingUpload = null
                scope.launch {
                    runCatching { st.sendPrompt(sessionId, dir, text, model, agent, files.map { it.toOut() }) }
                        .onSuccess {
                            followStream = true
                            list.scrollToItem(0)
                        }
                        .onFailure { snack.showSnackbar(it.message ?: "Couldn't send") }
                }
            },
            {
                // Closing the sheet gives the prompt and attachments back to the composer.
                pendingUpload = null
                restoreDraft = text to files
            }
        )
    }
}

// Suggested first prompts shown before a session has any messages.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StartHints(modifier: Modifier, onPick: (String) -> Unit) {
    // Fixed suggestions; tapping one sends its text as the first prompt through the callback.
    val hints = listOf(
        "Explain how this project is structured",
        "Find and fix failing tests",
        "Review the latest changes for bugs",
        "Add a README with setup steps",
    )
    Column(modifier = modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        EmptyState(Icons.Rounded.Terminal, "What should we build?", "Describe a task, or start with one of these.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pill passes its own text, so onPick receives the exact hint string.
            hints.forEach { h -> Pill(h) { onPick(h) } }
        }
    }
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
    // The sheet state is cleared before the draft is restored, so the composer gets the text and
    // files back while the sheet closes.
    setPendingUpload(pendingUpload, null)
    setRestoreDraft(restoreDraft, text to files)
}

// Small state readers, writers and callbacks used by the session screen.

private fun sessions(state: State<Map<String, SessionInfo>>) = state.value

/**
 * Each reader below returns the current value of a State; reading it inside composition subscribes
 * that composition to changes.
 */
private fun messages(state: State<List<ChatMessage>>) = state.value

private fun loaded(state: State<Boolean>) = state.value

private fun loadError(state: State<String?>) = state.value

private fun statuses(state: State<Map<String, String>>) = state.value

private fun perms(state: State<Map<String, PermissionReq>>) = state.value

private fun questions(state: State<Map<String, QuestionReq>>) = state.value

private fun metaMap(state: State<Map<String, DirMeta>>) = state.value

private fun liveDiffs(state: State<Map<String, List<FileDiff>>>) = state.value

/**
 * Reader over the picked-model holder, typed as a non-null String holder.
 */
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
 * Each writer below sets MutableState.value, which schedules recomposition of every reader of that
 * state.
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

/**
 * Passing null closes the upload sheet, which is shown only while this state is non-null.
 */
private fun setPendingUpload(
    state: MutableState<Pair<String, List<PendingAttachment>>?>,
    value: Pair<String, List<PendingAttachment>>?,
) {
    state.value = value
}

private fun setUploadProgress(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

/**
 * A non-null value is picked up by the Composer as consumeDraft until onDraftConsumed sets it back
 * to null.
 */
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

/**
 * A non-null value opens the send-to-another-model dialog; null closes it.
 */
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

/**
 * Setting true opens the delete confirmation; the dialog resets it to false before starting the
 * delete.
 */
private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
