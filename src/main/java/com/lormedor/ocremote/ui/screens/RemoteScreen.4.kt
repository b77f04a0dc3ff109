package com.lormedor.ocremote.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.lormedor.ocremote.cloud.FileShare
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.voice.MicRecorder
import com.lormedor.ocremote.voice.Speaker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

// Top-level helpers of the remote screen: starting and stopping microphone input,
// stopping the computer's chats, sending typed text and saving a screenshot.
private fun startListening(
    s: RemoteControl.Session?, recorder: MicRecorder, scope: CoroutineScope,
    speaker: Speaker, listening: MutableState<Boolean>, snack: SnackbarHostState,
) {
    if (s == null) return
    // A failure here does not prevent recording from starting.
    runCatching { speaker.stop() }      // stop anything being read aloud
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
    if (isListening(listening)) {
        // If stopping fails, the audio is null, listening is still reset, and onHeard is not
        // called.
        val audio = runCatching { recorder.stop() }.getOrNull()
        listening.value = false
        audio?.let(onHeard.value)
        return
    }
    // A new recording is not started while hearing is set.
    if (isHearing(hearing)) return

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
    // The text, Enter and paste settings are read before the box is cleared, so the action uses
    // what was there at the press. Empty text with Enter set still sends just the Enter key.
    val t = text.value
    if (t.isEmpty() && !thenEnter.value) return
    val enter = thenEnter.value
    val asPaste = paste.value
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
            val bytes = s.screenBytes(2560, 88)
            // Characters other than letters, digits, space, underscore and hyphen are removed from
            // the computer name, so "Office PC/2" becomes "Office PC2".
            val name = "Screen of " + Regex("[^A-Za-z0-9 _-]").replace(s.pc.name, "") + " " +
                SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date()) + ".jpg"
            val file = withContext(Dispatchers.IO) {
                // App-specific external storage is used if available, with internal files as the
                // fallback when it returns null.
                File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, name).apply { writeBytes(bytes) }
            }
            if (FileShare.folder() != null) FileShare.request(1000L)
            snack.showSnackbar("Saved: " + file.absolutePath)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "The screenshot could not be saved")
        }
    }
}
