/*
 * Builds the Compose screen that shows a linked computer's picture and sends it taps, keys, text,
 * quick actions, clipboard copies and AI messages. `RemoteScreen` owns every piece of state as
 * remembered holders and passes those holders to top-level helpers, which read or write them when
 * they run. Control flows from the computer list, loaded whenever `reload` changes, to the chosen
 * `pc` and one remembered session per `pc`, which starts the screen loop. Each command goes
 * through `act`, which reports errors in the snackbar and, after success, waits briefly and then
 * sends on the conflated `kick` channel given to `remoteScreenLoop`. AI messages go through
 * `tellAi`, which bumps `aiWatch` so that a polling effect restarts and follows the reply.
 */
package com.lormedor.ocremote.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.FileShare
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.ActiveComputer
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.voice.MicRecorder
import com.lormedor.ocremote.voice.Speaker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.view.WindowManager

/**
 * Pairs of chip label and key name. The first value is shown on the chip, and the second is passed
 * unchanged to `Session.key` when the chip is tapped. Combinations use lower-case names joined
 * with "+".
 */
private val KEYS = listOf(
    "Enter" to "enter", "Esc" to "escape", "Tab" to "tab", "⌫" to "backspace",
    "Del" to "delete", "←" to "left", "↑" to "up", "↓" to "down", "→" to "right",
    "Ctrl+C" to "ctrl+c", "Ctrl+V" to "ctrl+v", "Ctrl+X" to "ctrl+x", "Ctrl+Z" to "ctrl+z",
    "Ctrl+A" to "ctrl+a", "Ctrl+S" to "ctrl+s", "Alt+Tab" to "alt+tab", "Win" to "win",
    "Alt+F4" to "alt+f4", "Space" to "space", "PgUp" to "pageup", "PgDn" to "pagedown",
    "Home" to "home", "End" to "end", "F5" to "f5", "F11" to "f11"
)

// (action id, label) pairs for the quick actions.
private val QUICK_EASY = listOf("vol-down" to "Volume −", "vol-up" to "Volume +", "mute" to "Mute", "play" to "Play / Pause", "prev" to "Previous", "next" to "Next", "desktop" to "Show desktop")
/**
 * These are also (action id, label) pairs, but tapping one opens a confirmation dialog first. The
 * command is sent only after the user confirms, while `QUICK_EASY` actions are sent straight away.
 */
private val QUICK_ASK  = listOf("lock" to "Lock", "sleep" to "Sleep", "restart" to "Restart", "shutdown" to "Shut down")

// Walk the context chain to the hosting Activity. A context is often a
// ContextWrapper rather than an Activity directly, so a bare `as? Activity`
// cast is not enough.
private fun Context.findActivity(): Activity? {
    // Unwraps one `baseContext` per step until it reaches an Activity. It returns null when a
    // context in the chain is neither an Activity nor a `ContextWrapper`. On null, the
    // keep-screen-on flag is simply not set.
    var c: Context? = this
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

/** Centered rect an image occupies inside a letterboxed viewport, preserving
 *  its aspect ratio. */
private fun fit(bw: Float, bh: Float, iw: Int, ih: Int): FloatArray {
    // The `coerceAtLeast` guards avoid dividing by zero for an empty image or box. Example: a
    // 1000×500 box with a 1920×1080 image gives ia≈1.778 and ba=2.0. The result is {55.6, 0,
    // 888.9, 500}, with bars at the left and right.
    val ia = iw.toFloat() / ih.coerceAtLeast(1).toFloat()
    val ba = bw / bh.coerceAtLeast(1f)
    val dw: Float; val dh: Float
    // A box wider than the image fills the full height. Otherwise it fills the full width: a
    // 400×800 box with the same image gives dw=400, dh=225 and a top offset of 287.5.
    if (ba > ia) { dh = bh; dw = bh * ia } else { dw = bw; dh = bw / ia }
    return floatArrayOf((bw - dw) / 2f, (bh - dh) / 2f, dw, dh)   // {ox, oy, dw, dh}
}

/**
 * Each read/write pair below only gets or sets the holder's value. Because the holder itself is
 * passed, the value is read when the function runs, not when the caller captured it.
 */
private fun readActive(active: State<ActiveComputer?>): ActiveComputer? =
    active.value

private fun readComputers(computers: MutableState<List<LinkedComputer>?>): List<LinkedComputer>? =
    computers.value

private fun writeComputers(
    computers: MutableState<List<LinkedComputer>?>,
    value: List<LinkedComputer>?,
) {
    computers.value = value
}

private fun readLoadError(loadError: MutableState<String?>): String? = loadError.value

private fun writeLoadError(
    loadError: MutableState<String?>,
    value: String?,
) {
    loadError.value = value
}

private fun writeReload(
    reload: MutableIntState,
    value: Int,
) {
    reload.intValue = value
}

private fun readReload(reload: MutableIntState): Int = reload.intValue

private fun readPcId(pcId: MutableState<String?>): String? = pcId.value

private fun writePcId(
    pcId: MutableState<String?>,
    value: String?,
) {
    pcId.value = value
}

private fun readPickPc(pickPc: MutableState<Boolean>): Boolean = pickPc.value

private fun writePickPc(
    pickPc: MutableState<Boolean>,
    value: Boolean,
) {
    pickPc.value = value
}

private fun readInfo(info: MutableState<RemoteControl.Info?>): RemoteControl.Info? =
    info.value

private fun writeInfo(
    info: MutableState<RemoteControl.Info?>,
    value: RemoteControl.Info?,
) {
    info.value = value
}

private fun readShown(shown: MutableState<Shown?>): Shown? =
    shown.value

private fun writeShown(
    shown: MutableState<Shown?>,
    value: Shown?,
) {
    shown.value = value
}

private fun readProblem(problem: MutableState<String?>): String? =
    problem.value

private fun writeProblem(
    problem: MutableState<String?>,
    value: String?,
) {
    problem.value = value
}

private fun readLive(live: MutableState<Boolean>): Boolean =
    live.value

private fun writeLive(
    live: MutableState<Boolean>,
    value: Boolean,
) {
    live.value = value
}

private fun readSharp(sharp: MutableState<Boolean>): Boolean =
    sharp.value

private fun writeSharp(
    sharp: MutableState<Boolean>,
    value: Boolean,
) {
    sharp.value = value
}

private fun readDirect(direct: MutableState<Boolean>): Boolean =
    direct.value

private fun writeDirect(
    direct: MutableState<Boolean>,
    value: Boolean,
) {
    direct.value = value
}

/**
 * Runs one command on the session in `scope`. A null session means nothing is launched and no
 * message is shown. `done` is an optional success message. Failures never reach the caller and
 * appear only as a snackbar.
 */
internal fun act(
    session: RemoteControl.Session?,
    scope: CoroutineScope,
    kick: Channel<Unit>,
    snack: androidx.compose.material3.SnackbarHostState,
    done: String? = null,
    block: suspend (RemoteControl.Session) -> Any?,
) {
    val live = session ?: return
    // Each call starts its own coroutine, so several commands can be in flight at once. Their
    // order on the computer is not forced by this code.
    scope.launch {
        try {
            block(live)
            // `showSnackbar` suspends until the message is dismissed. Running it in a child
            // coroutine lets the delay and the refresh request go ahead at once.
            done?.let { launch { snack.showSnackbar(it) } }
            // Give the computer a moment to repaint, then ask for a fresh picture.
            delay(220)
            // `kick` is created CONFLATED, so `trySend` never waits. Several commands in quick
            // succession merge into one pending refresh.
            kick.trySend(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a failure.
            throw e
        } catch (e: ApiException) {
            // An `ApiException` shows its own message. Any other exception is treated as the
            // computer being unreachable.
            snack.showSnackbar(e.message ?: "That did not work")
        } catch (_: Exception) {
            snack.showSnackbar("Couldn't reach ${live.pc.name}")
        }
    }
}

// Zoom state. [scale] multiplies the picture around the screen centre;
// [pan] slides it afterwards, in View pixels. Mapping a touch back onto
// the image undoes them in reverse order:
//     touch→image = fit⁻¹ · scale⁻¹ · pan⁻¹ · p
private fun readScale(scale: MutableFloatState): Float = scale.floatValue

private fun writeScale(
    scale: MutableFloatState,
    value: Float,
) {
    scale.floatValue = value
}

private fun readPan(pan: MutableState<Offset>): Offset = pan.value

private fun writePan(
    pan: MutableState<Offset>,
    value: Offset,
) {
    pan.value = value
}

/**
 * `box` is the viewer's size in pixels as last reported by `onSizeChanged`. It stays
 * `IntSize.Zero` until the first layout.
 */
private fun readBox(box: MutableState<IntSize>): IntSize = box.value

private fun writeBox(
    box: MutableState<IntSize>,
    value: IntSize,
) {
    box.value = value
}

/**
 * While `dragMode` is true, the tap detector is not installed, so only `pointerGestures` receives
 * touches.
 */
private fun readDragMode(dragMode: MutableState<Boolean>): Boolean =
    dragMode.value

private fun writeDragMode(
    dragMode: MutableState<Boolean>,
    value: Boolean,
) {
    dragMode.value = value
}

/**
 * `dragLine` holds two view-pixel points that the overlay `Canvas` draws as a line while it is
 * non-null.
 */
private fun readDragLine(dragLine: MutableState<Pair<Offset, Offset>?>): Pair<Offset, Offset>? =
    dragLine.value

private fun writeDragLine(
    dragLine: MutableState<Pair<Offset, Offset>?>,
    value: Pair<Offset, Offset>?,
) {
    dragLine.value = value
}

/**
 * `mark` is the view-pixel point of the last tap, drawn as a circle. An effect clears it after 500
 * ms.
 */
private fun readMark(mark: MutableState<Offset?>): Offset? =
    mark.value

private fun writeMark(
    mark: MutableState<Offset?>,
    value: Offset?,
) {
    mark.value = value
}

/**
 * `lastPoint` is kept in image fractions (0..1), not pixels. It starts at the centre of the
 * picture.
 */
private fun readLastPoint(lastPoint: MutableState<Offset>): Offset =
    lastPoint.value

private fun writeLastPoint(
    lastPoint: MutableState<Offset>,
    value: Offset,
) {
    lastPoint.value = value
}

/**
 * Turns a touch in view pixels into a fraction of the computer's picture, from (0,0) at top-left
 * to (1,1) at bottom-right. It returns null when no frame is shown, the box is not measured yet,
 * or the touch falls outside the picture.
 */
internal fun toScreen(
    shown: MutableState<Shown?>,
    box: MutableState<IntSize>,
    pan: MutableState<Offset>,
    scale: MutableFloatState,
    p: Offset,
): Offset? {
    val live = readShown(shown) ?: return null
    val size = readBox(box)
    // Before the first layout the size is zero, and `fit` would give an empty rect. The division
    // below would then be meaningless.
    if (size.width == 0 || size.height == 0) return null
    val bw = size.width.toFloat()
    val bh = size.height.toFloat()
    val r = fit(bw, bh, live.image.width, live.image.height)
    // Undoes the pan, then the scale about the box centre, matching the `graphicsLayer` on the
    // `Image`. Example: box 1000×500, scale 2, pan 0 and touch (600, 250) gives lx = 500 + 100/2 =
    // 550 and ly = 250.
    val lx = bw / 2f + (p.x - readPan(pan).x - bw / 2f) / readScale(scale)
    val ly = bh / 2f + (p.y - readPan(pan).y - bh / 2f) / readScale(scale)
    // Continuing the example with rect {55.6, 0, 888.9, 500}: fx = (550−55.6)/888.9 ≈ 0.556 and fy
    // = 0.5.
    val fx = (lx - r[0]) / r[2]
    val fy = (ly - r[1]) / r[3]
    // Touches on the black bars or beyond the picture give fractions outside 0..1. They return
    // null, so `tap` ignores them.
    return if (fx < 0f || fx > 1f || fy < 0f || fy > 1f) null else Offset(fx, fy)
}

private fun readPanel(panel: MutableIntState): Int = panel.intValue

private fun writePanel(
    panel: MutableIntState,
    value: Int,
) {
    panel.intValue = value
}

private fun readText(text: MutableState<String>): String = text.value

private fun writeText(
    text: MutableState<String>,
    value: String,
) {
    text.value = value
}

private fun readThenEnter(thenEnter: MutableState<Boolean>): Boolean =
    thenEnter.value

private fun writeThenEnter(
    thenEnter: MutableState<Boolean>,
    value: Boolean,
) {
    thenEnter.value = value
}

private fun readPaste(paste: MutableState<Boolean>): Boolean =
    paste.value

private fun writePaste(
    paste: MutableState<Boolean>,
    value: Boolean,
) {
    paste.value = value
}

private fun readQuickSheet(quickSheet: MutableState<Boolean>): Boolean =
    quickSheet.value

private fun writeQuickSheet(
    quickSheet: MutableState<Boolean>,
    value: Boolean,
) {
    quickSheet.value = value
}

/**
 * Sends the AI box's text to the AI on the session's computer. It does nothing with no session, a
 * blank message, or while a send is already running.
 */
fun tellAi(
    ctrl: RemoteControl.Session?,
    scope: CoroutineScope,
    aiText: MutableState<String>,
    aiSending: MutableState<Boolean>,
    aiSpoken: MutableState<Boolean>,
    speaker: Speaker,
    prefs: SharedPreferences,
    snack: SnackbarHostState,
    aiChat: MutableState<String?>,
    aiState: MutableState<RemoteControl.AgentState?>,
    aiWatch: MutableIntState,
    spoken: Boolean = false,
) {
    if (ctrl == null) return
    val msg = aiText.value.trim()
    if (msg.isEmpty() || aiSending.value) return
    // Records whether this question was spoken. The polling effect reads this flag to decide
    // whether to read the final answer aloud.
    aiSpoken.value = spoken
    runCatching { speaker.stop() }
    // The sending flag and the cleared box are set before launching. A second tap during the
    // network call is then rejected by the check above.
    aiSending.value = true
    aiText.value = ""
    scope.launch {
        try {
            // Reuse the current conversation when the PC still has it.
            // Otherwise open a fresh one and remember it for this PC.
            val id = aiChat.value?.takeIf { ctrl.chatExists(it) }
                ?: ctrl.startChat().also {
                    // A new chat id is saved under "ai_chat_" plus the computer id. The effect
                    // keyed on `pc?.id` reads the same key to restore it.
                    aiChat.value = it
                    prefs.edit().putString("ai_chat_${ctrl.pc.id}", it).apply()
                }
            ctrl.tell(id, msg)
            // A busy placeholder state lets the panel show progress before the first poll returns.
            aiState.value = RemoteControl.AgentState(busy = true, text = "", doing = "Starting…", emptyList())
            // `aiWatch` is a key of the polling `LaunchedEffect`. Incrementing it restarts that
            // loop for this message.
            aiWatch.intValue += 1
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // The text was cleared before sending, so on failure it is put back for the user to
            // retry.
            aiText.value = msg // keep the message if it never got through
            snack.showSnackbar(e.message ?: "Couldn't reach the AI on ${ctrl.pc.name}")
        } finally {
            // This runs on success, failure and cancellation alike, so the Send button is never
            // left disabled.
            aiSending.value = false
        }
    }
}

// Top-level helpers of the remote screen: starting and stopping microphone input,
// stopping the computer's chats, sending typed text and saving a screenshot.
private fun startListening(
    s: RemoteControl.Session?, recorder: MicRecorder, scope: CoroutineScope,
    speaker: Speaker, listening: MutableState<Boolean>, snack: SnackbarHostState,
) {
    // Without a session nothing is recorded, so there is nowhere to send the speech.
    if (s == null) return
    runCatching { speaker.stop() }      // stop anything being read aloud
    // `listening` turns on only when the recorder reports that it started. Otherwise the user gets
    // a message and the state is unchanged.
    if (recorder.start()) listening.value = true
    else scope.launch { snack.showSnackbar("The microphone could not be opened.") }
}

/** Starts recording when RECORD_AUDIO has been granted, otherwise tells the user. */
private fun micPermissionResult(
    scope: CoroutineScope,
    s: RemoteControl.Session?,
    recorder: MicRecorder,
    speaker: Speaker,
    listening: MutableState<Boolean>,
    snack: SnackbarHostState,
    granted: Boolean,
) {
    // Called by the permission launcher with the user's answer. On a grant it starts recording at
    // once, with no second tap needed.
    if (granted) startListening(s, recorder, scope, speaker, listening, snack)
    else scope.launch { snack.showSnackbar("Microphone permission was denied.") }
}

/**
 * Starts the microphone when idle, or stops it and hands the recorded audio on.
 * Requests the microphone permission if it has not been granted yet.
 */
internal fun mic(
    onHeard: MutableState<(ShortArray) -> Unit>,
    ctx: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    listening: MutableState<Boolean>,
    recorder: MicRecorder,
    hearing: MutableState<Boolean>,
    s: RemoteControl.Session?,
    scope: CoroutineScope,
    speaker: Speaker,
    snack: SnackbarHostState,
) {
    // A tap acts as a toggle. While recording, it stops the recorder, clears `listening` and
    // passes the audio to the current `onHeard` handler.
    if (listening.value) {
        // A failure while stopping gives null audio. `listening` is still reset, and nothing is
        // passed on.
        val audio = runCatching { recorder.stop() }.getOrNull()
        listening.value = false
        audio?.let(onHeard.value)
        return
    }
    // While `hearing` is set, a tap starts nothing.
    if (hearing.value) return

    // `RECORD_AUDIO` is checked each time. Without it, the system prompt is shown, and its answer
    // arrives in `micPermissionResult`.
    val allowed = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (allowed) startListening(s, recorder, scope, speaker, listening, snack)
    else micPermission.launch(Manifest.permission.RECORD_AUDIO)
}

internal fun stopAll(
    pc: LinkedComputer?,
    s: RemoteControl.Session,
    scope: CoroutineScope,
    kick: Channel<Unit>,
    snack: SnackbarHostState,
) {
    // Used only to word the success message, and it falls back to a generic name when `pc` is
    // null.
    val name = pc?.name ?: "the computer"
    act(s, scope, kick, snack, "Stopped every running chat on $name.") { it.stop() }
}

/** Types the input box's content, and/or submits it with Enter too. */
private fun sendText(
    text: MutableState<String>,
    thenEnter: MutableState<Boolean>,
    paste: MutableState<Boolean>,
    s: RemoteControl.Session,
    scope: CoroutineScope,
    kick: Channel<Unit>,
    snack: SnackbarHostState,
) {
    // The text and both options are captured before the box is cleared, so the launched command
    // uses the values at the moment of the tap.
    val t = text.value
    // An empty box with "then Enter" still sends Enter alone. An empty box without it sends
    // nothing.
    if (t.isEmpty() && !thenEnter.value) return
    val enter = thenEnter.value
    val asPaste = paste.value
    // The box is cleared before the command finishes, so a failed send does not restore the text.
    text.value = ""
    act(s, scope, kick, snack) {
        if (t.isNotEmpty()) it.type(t, asPaste)
        if (enter) it.key("enter")
    }
}

/**
 * Fetches a screenshot of the computer, saves it as a JPEG file named after the
 * computer and the current time, and shows where it was saved.
 */
private fun saveScreenshot(
    s: RemoteControl.Session?,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    ctx: Context,
) {
    if (s == null) return
    scope.launch {
        try {
            // `screenBytes` is a suspending call. The bytes are written as they are, with a ".jpg"
            // name.
            val bytes = s.screenBytes(2560, 88)
            // Keeps only letters, digits, space, underscore and hyphen from the computer name, so
            // "Office/PC:1" becomes "OfficePC1". The time uses dots because colons are not allowed
            // in many file names.
            val name = "Screen of " + Regex("[^A-Za-z0-9 _-]").replace(s.pc.name, "") + " " +
                SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date()) + ".jpg"
            // The file write runs on the IO dispatcher, off the main thread.
            val file = withContext(Dispatchers.IO) {
                // The shared folder when it is set up, so the sync below carries the picture to the
                // computer; else app-specific external storage, with internal files as the fallback.
                File(FileShare.folder() ?: ctx.getExternalFilesDir(null) ?: ctx.filesDir, name).apply { writeBytes(bytes) }
            }
            // The share request is made only when the file went to the shared folder.
            if (FileShare.folder() != null) FileShare.request(1000L)
            snack.showSnackbar("Saved: " + file.absolutePath)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "The screenshot could not be saved")
        }
    }
}

/**
 * See and control a linked computer: its screen (tap, double tap, hold, drag, zoom), typing,
 * shortcut keys, quick actions, its clipboard, and the AI running on it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RemoteScreen(onBack: () -> Unit) {
    // State is created here and lives as long as this composition. Only `pcId` uses
    // `rememberSaveable`, so the picked computer survives a configuration change while the other
    // holders start over.
    val app = App.instance
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val clip = LocalClipboardManager.current

    // `collectAsStateWithLifecycle` stops collecting the active computer while the screen is below
    // the STARTED state.
    val active = app.store.computer.collectAsStateWithLifecycle()
    val computers = remember { mutableStateOf<List<LinkedComputer>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val pcId = rememberSaveable { mutableStateOf<String?>(null) }
    val pickPc = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<RemoteControl.Info?>(null) }
    val shown = remember { mutableStateOf<Shown?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // `live` starts true and `sharp` false. Both are given to `remoteScreenLoop` and to
    // `RemoteControls`.
    val live = remember { mutableStateOf(true) }
    val sharp = remember { mutableStateOf(false) }
    val direct = remember { mutableStateOf(false) }
    val scale = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val box = remember { mutableStateOf(IntSize.Zero) }
    val dragMode = remember { mutableStateOf(false) }
    val dragLine = remember { mutableStateOf<Pair<Offset, Offset>?>(null) }
    val mark = remember { mutableStateOf<Offset?>(null) }
    // In image fractions, so the default (0.5, 0.5) is the centre of the computer's screen.
    val lastPoint = remember { mutableStateOf(Offset(0.5f, 0.5f)) }
    // `panel` selects which control panel is open. Heard speech sets it to 3.
    val panel = remember { mutableIntStateOf(0) }
    val text = remember { mutableStateOf("") }
    val thenEnter = remember { mutableStateOf(false) }
    val paste = remember { mutableStateOf(false) }
    val quickSheet = remember { mutableStateOf(false) }
    val clipSheet = remember { mutableStateOf(false) }
    val listening = remember { mutableStateOf(false) }
    val hearing = remember { mutableStateOf(false) }
    val aiText = remember { mutableStateOf("") }
    val aiSending = remember { mutableStateOf(false) }
    val aiSpoken = remember { mutableStateOf(false) }
    val aiChat = remember { mutableStateOf<String?>(null) }
    val aiState = remember { mutableStateOf<RemoteControl.AgentState?>(null) }
    val aiWatch = remember { mutableIntStateOf(0) }
    val aiAuto = remember { mutableStateOf(false) }
    // CONFLATED keeps at most one pending refresh, so bursts of commands cause one refresh, not a
    // queue.
    val kick = remember { Channel<Unit>(Channel.CONFLATED) }
    val prefs = remember { ctx.getSharedPreferences("oc_remote", Context.MODE_PRIVATE) }
    val speaker = remember { Speaker(ctx) }
    // Starts as a no-op and is replaced after every composition by the `SideEffect` below. The
    // recorder's callback reads `.value` on each call, so it always reaches the newest handler.
    val onHeard = remember { mutableStateOf<(ShortArray) -> Unit>({}) }
    // Hands the utterance on once the speaker pauses; the mic button hands it on when tapped again.
    val recorder = remember { MicRecorder(1500, onUtterance = { pcm -> onHeard.value(pcm) }) }

    // The computers, again after "Try again".
    LaunchedEffect(reload.intValue) {
        // Restarts whenever `reload` changes, which "Try again" does. The old error is cleared
        // first so the new attempt is shown cleanly.
        loadError.value = null
        try {
            // While `computers` is null a spinner is shown. After the first result or failure it
            // is never null again.
            computers.value = RemoteControl.computers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the list is set to empty, not left null. The viewer then leaves the
            // spinner and shows the error with "Try again".
            computers.value = emptyList()
            loadError.value = e.message ?: "Couldn't list your computers"
        }
    }
    // Example: with no pick, and the active computer offline, `pc` is the first online computer in
    // the list. If none are online, `pc` is null and the "none is on" message appears.
    val list = computers.value.orEmpty()
    // The picked one, else the active computer while online, else the first online one.
    val pc = list.firstOrNull { it.id == pcId.value }
        ?: list.firstOrNull { it.id == active.value?.id && it.online }
        ?: list.firstOrNull { it.online }
    // A new session is made only when `pc` changes by equality. Every effect keyed on `session`
    // restarts at that point.
    val session = remember(pc) { pc?.let { RemoteControl.session(it) } }

    // Watch the screen while a computer is chosen; try the direct route first.
    LaunchedEffect(session) {
        // Clears the previous computer's picture and state before connecting. This effect is
        // cancelled, and its loop stopped, whenever the session changes.
        info.value = null; shown.value = null; problem.value = null; direct.value = false
        val s = session ?: return@LaunchedEffect
        // A failed direct probe counts as false, so the top bar says "Through the internet".
        direct.value = runCatching { s.findDirect() }.getOrDefault(false)
        remoteScreenLoop(s, kick, info, problem, sharp, shown, live)
    }
    // Each computer keeps its own AI conversation.
    LaunchedEffect(pc?.id) {
        // The stored chat id for this computer, or null if none, in which case `tellAi` starts a
        // new chat.
        aiChat.value = pc?.let { prefs.getString("ai_chat_${it.id}", null) }
        aiState.value = null
    }
    // Follow the AI after each message or answer until it is done; read the reply aloud when the
    // question was spoken.
    LaunchedEffect(session, aiWatch.intValue) {
        // Polls every 1500 ms until the AI is idle with no open questions. A failed poll only
        // waits for the next round. The loop also restarts when the session changes or after each
        // send.
        val s = session ?: return@LaunchedEffect
        val chat = aiChat.value ?: return@LaunchedEffect
        while (true) {
            val now = runCatching { s.agentState(chat) }.getOrNull()
            if (now != null) {
                aiState.value = now
                // With auto mode on, each "computer_use" question is answered on every poll. One
                // failed answer does not stop the others or the loop.
                if (aiAuto.value) now.asks.filter { it.kind == "computer_use" }.forEach { runCatching { answerOnce(s, it) } }
                // The end condition needs both idle and no open questions. The reply is read aloud
                // only if the question was spoken and the reply is not blank, and the flag is then
                // cleared.
                if (!now.busy && now.asks.isEmpty()) {
                    if (aiSpoken.value && now.text.isNotBlank()) speakSafely(speaker, now.text)
                    aiSpoken.value = false
                    break
                }
            }
            delay(1500)
        }
    }
    // A tap mark fades after a moment.
    LaunchedEffect(mark.value) { if (mark.value != null) { delay(500); mark.value = null } }

    // Runs after each composition, so the handler captures the current session and scope. Heard
    // audio is ignored when no session exists.
    SideEffect {
        onHeard.value = { pcm ->
            panel.intValue = 3
            session?.let { s ->
                scope.launch {
                    recognizeSpeech(app, pcm, snack, recorder, listening, hearing, aiText, s, scope,
                        aiSending, aiSpoken, speaker, prefs, aiChat, aiState, aiWatch)
                }
            }
        }
    }
    // Its result is routed to `micPermissionResult` with the current session.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micPermissionResult(scope, session, recorder, speaker, listening, snack, granted)
    }
    // The screen stays on while the computer is shown.
    DisposableEffect(Unit) {
        // Keyed on `Unit`, so the flag is set once when the screen appears.
        val window = ctx.findActivity()?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On leaving the screen, the flag is cleared, any recording is stopped (errors ignored)
        // and the speaker is shut down.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            runCatching { recorder.stop() }
            speaker.shutdown()
        }
    }

    // Maps the touch to image fractions, records it as the last point, shows the mark at the view
    // position and sends `what` with the fraction. Touches outside the picture do nothing.
    fun tap(p: Offset, what: suspend RemoteControl.Session.(Offset) -> Unit) {
        val f = toScreen(shown, box, pan, scale, p) ?: return
        lastPoint.value = f
        mark.value = p
        act(session, scope, kick, snack) { it.what(f) }
    }

    // Controls are usable only once a session exists and a frame has been shown.
    val usable = session != null && shown.value != null
    val typingPanel: @Composable () -> Unit = {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            OutlinedTextField(
                text.value, { text.value = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Text to type on ${pc?.name ?: "the computer"}") },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(thenEnter.value, { thenEnter.value = it })
                Text("then Enter", style = MaterialTheme.typography.bodySmall)
                Checkbox(paste.value, { paste.value = it })
                Text("paste", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // Nothing happens without a session. `sendText` also skips an empty box unless
                // "then Enter" is checked.
                Button(onClick = { session?.let { sendText(text, thenEnter, paste, it, scope, kick, snack) } }) { Text("Send") }
            }
        }
    }
    val keysPanel: @Composable () -> Unit = {
        FlowRow(
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each chip sends its key name through `act` with no success message, followed by a
            // screen refresh.
            KEYS.forEach { (label, keys) ->
                AssistChip(onClick = { act(session, scope, kick, snack) { it.key(keys) } }, label = { Text(label) })
            }
        }
    }
    val aiPanel: @Composable () -> Unit = {
        Column {
            val now = aiState.value
            // The AI state is shown only once one exists, from the placeholder after a send or a
            // poll. `AiPanelContent` returns a composable, which is invoked at once.
            if (now != null && session != null) AiPanelContent(now, cs, aiChat.value, session, scope, kick, snack, aiAuto, aiWatch)()
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    aiText.value, { aiText.value = it }, Modifier.weight(1f),
                    placeholder = { Text(if (hearing.value) "Listening…" else "Ask the AI on ${pc?.name ?: "the computer"}") },
                    maxLines = 4,
                )
                // The button's enabled check repeats the guard inside `tellAi`. A blank or
                // in-flight message is refused either way.
                TextButton(
                    onClick = { tellAi(session, scope, aiText, aiSending, aiSpoken, speaker, prefs, snack, aiChat, aiState, aiWatch) },
                    enabled = !aiSending.value && aiText.value.isNotBlank(),
                ) { Text("Send") }
            }
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Let it use the mouse and keyboard without asking", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Switch(aiAuto.value, { aiAuto.value = it })
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(pc?.name ?: "Remote", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (session != null) Text(
                            if (direct.value) "Directly over Wi-Fi" else "Through the internet",
                            style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
                actions = {
                    if (list.size > 1) TextButton(onClick = { pickPc.value = true }) { Text("Switch") }
                    if (session != null) {
                        IconButton(onClick = { saveScreenshot(session, scope, snack, ctx) }) { Icon(Icons.Rounded.PhotoCamera, "Save a screenshot") }
                        IconButton(onClick = { stopAll(pc, session, scope, kick, snack) }) { Icon(Icons.Rounded.StopCircle, "Stop every chat") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Column(Modifier.padding(pad).consumeWindowInsets(pad).imePadding().fillMaxSize()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .background(Color.Black)
                    .onSizeChanged { box.value = it }
                    .pointerInput(dragMode.value, session) {
                        // Both `pointerInput` blocks are keyed on `dragMode` and `session`, so
                        // toggling drag mode or switching computers restarts the handlers.
                        if (session != null) pointerGestures(dragMode, dragLine, shown, box, pan, scale, session, scope, kick, snack)
                    }
                    .pointerInput(dragMode.value, session) {
                        // Tap, double tap and long press are detected only outside drag mode. They
                        // map to click, double click and right click at the touched fraction.
                        if (session != null && !dragMode.value) detectTapGestures(
                            onTap = { tap(it) { f -> clickAt(f) } },
                            onDoubleTap = { tap(it) { f -> doubleClickAt(f) } },
                            onLongPress = { tap(it) { f -> rightClickAt(f) } },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                val frame = shown.value
                // Branch order sets priority: loading spinner, then the no-computer message, then
                // the picture, and "Connecting…" only while there is no problem text.
                when {
                    computers.value == null -> CircularProgressIndicator()
                    pc == null -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp)) {
                        Text(
                            loadError.value ?: if (list.isEmpty()) "No computer is linked to your account yet."
                            else "None of your computers is on right now.",
                            color = Color.White, textAlign = TextAlign.Center,
                        )
                        // Incrementing `reload` restarts the loading effect, which fetches the
                        // list again.
                        TextButton(onClick = { reload.intValue++ }) { Text("Try again") }
                    }
                    frame != null -> Image(
                        frame.image, null,
                        Modifier.fillMaxSize().graphicsLayer {
                            // These are the same scale and pan values that `toScreen` inverts.
                            // Changing one without the other makes taps land off target.
                            scaleX = scale.floatValue; scaleY = scale.floatValue
                            translationX = pan.value.x; translationY = pan.value.y
                        },
                        contentScale = ContentScale.Fit,
                    )
                    problem.value == null -> Text("Connecting to ${pc.name}…", color = Color.White)
                }
                // The problem text overlays the top of the viewer whatever the branch above shows,
                // including over a frame.
                problem.value?.let {
                    Text(
                        it, Modifier.align(Alignment.TopCenter).background(cs.errorContainer).padding(10.dp),
                        color = cs.onErrorContainer, style = MaterialTheme.typography.bodySmall,
                    )
                }
                val line = dragLine.value
                val at = mark.value
                // The overlay `Canvas` is added only when a drag line or tap mark exists.
                if (line != null || at != null) Canvas(Modifier.fillMaxSize()) {
                    line?.let { drawLine(cs.primary, it.first, it.second, strokeWidth = 6f) }
                    at?.let { drawCircle(cs.primary.copy(alpha = 0.5f), 24f, it) }
                }
            }
            RemoteControls(
                cs, typingPanel, keysPanel, aiPanel, session, scope, kick, lastPoint, usable, recorder, ctx,
                speaker, micPermission, panel, aiWatch, scale, pan, sharp, live, snack, onHeard, listening,
                hearing, quickSheet, clipSheet, dragMode,
            )()
        }
    }

    if (pickPc.value) {
        AlertDialog(
            onDismissRequest = { pickPc.value = false },
            confirmButton = { TextButton(onClick = { pickPc.value = false }) { Text("Close") } },
            title = { Text("Which computer?") },
            text = {
                Column {
                    // Offline computers are listed but disabled. Picking one sets `pcId`, which
                    // selects a new `pc` and so a new session.
                    list.forEach { c ->
                        TextButton(onClick = { pcId.value = c.id; pickPc.value = false }, enabled = c.online) {
                            Text(c.name + if (c.online) "" else " · off")
                        }
                    }
                }
            },
        )
    }

    if (quickSheet.value && session != null) {
        // These states are remembered inside the conditional, so they reset each time the sheet is
        // reopened.
        var target by remember { mutableStateOf("") }
        var asking by remember { mutableStateOf<Pair<String, String>?>(null) }
        ModalBottomSheet(onDismissRequest = { quickSheet.value = false }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        target, { target = it }, Modifier.weight(1f), singleLine = true,
                        placeholder = { Text("A folder or link to open there") },
                    )
                    // The target is trimmed, and the sheet closes before the open command is sent.
                    TextButton(
                        onClick = {
                            val t = target.trim()
                            quickSheet.value = false
                            act(session, scope, kick, snack, "Opened on ${session.pc.name}.", OpenRemoteSession(t))
                        },
                        enabled = target.isNotBlank(),
                    ) { Text("Open") }
                }
                // `QUICK_EASY` chips send at once. `QUICK_ASK` chips, shown in the error colour,
                // only set `asking` and open a confirmation dialog.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    QUICK_EASY.forEach { (id, label) ->
                        AssistChip(onClick = { act(session, scope, kick, snack) { it.quick(id) } }, label = { Text(label) })
                    }
                    QUICK_ASK.forEach { q ->
                        AssistChip(onClick = { asking = q }, label = { Text(q.second, color = cs.error) })
                    }
                }
            }
        }
        // Confirming clears `asking`, closes the sheet and sends the quick action with a success
        // message. Cancel only clears `asking`.
        asking?.let { (id, label) ->
            AlertDialog(
                onDismissRequest = { asking = null },
                confirmButton = {
                    TextButton(onClick = {
                        asking = null
                        quickSheet.value = false
                        act(session, scope, kick, snack, "$label: sent to ${session.pc.name}.") { it.quick(id) }
                    }) { Text(label) }
                },
                dismissButton = { TextButton(onClick = { asking = null }) { Text("Cancel") } },
                title = { Text("$label ${session.pc.name}?") },
            )
        }
    }

    // The sheet reads the computer's clipboard each time it opens. `got` stays null, showing a
    // spinner, until the read finishes.
    if (clipSheet.value && session != null) {
        var got by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            // A failed read shows a message and sets `got` to an empty string, so the spinner is
            // replaced by empty content.
            got = try { session.clipboard() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                snack.showSnackbar(e.message ?: "Couldn't read the clipboard"); ""
            }
        }
        ModalBottomSheet(onDismissRequest = { clipSheet.value = false }) {
            Column(Modifier.padding(bottom = 24.dp)) {
                got?.let { ClipboardSheetContent(it, clip, scope, snack)() } ?: CircularProgressIndicator(Modifier.padding(16.dp))
                // The phone's clipboard is read at composition. The copy button appears only when
                // it holds text.
                val mine = clip.getText()?.text.orEmpty()
                if (mine.isNotEmpty()) TextButton(
                    onClick = { act(session, scope, kick, snack, "Copied to ${session.pc.name}.") { it.setClipboard(mine) } },
                    modifier = Modifier.padding(horizontal = 12.dp),
                ) { Text("Copy the phone's clipboard to the computer") }
            }
        }
    }
}

/** Back on the computer, sent to the window under [at] (the last touch, which has the focus). */
internal suspend fun RemoteControl.Session.pressBack(at: Offset) {
    // Uses the same key-combination format as the `KEYS` list.
    key("alt+left")
}

/** Home: show the computer's desktop. [at] is the last touch. */
internal suspend fun RemoteControl.Session.pressHome(at: Offset) {
    // Uses the same quick action id as the "Show desktop" chip.
    quick("desktop")
}
