package com.lormedor.ocremote.ui.screens

import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.voice.MicRecorder
import com.lormedor.ocremote.voice.Speaker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Blank input or a send already in flight is a no-op, which stops double sends.
    if (msg.isEmpty() || aiSending.value) return
    aiSpoken.value = spoken
    // Any failure to stop playback is ignored so it can't block the send.
    runCatching { speaker.stop() }
    aiSending.value = true
    aiText.value = ""
    scope.launch {
        try {
            // Reuse the current conversation when the PC still has it.
            // Otherwise open a fresh one and remember it for this PC.
            val id = aiChat.value?.takeIf { ctrl.chatExists(it) }
                ?: ctrl.startChat().also {
                    aiChat.value = it
                    // Stored per PC id, so each PC keeps its own conversation.
                    prefs.edit().putString("ai_chat_${ctrl.pc.id}", it).apply()
                }
            ctrl.tell(id, msg)
            aiState.value = RemoteControl.AgentState(working = true, text = "", tool = "Starting…", emptyList())
            // Incremented rather than set, so each send changes the value even when an earlier one
            // has not finished.
            aiWatch.intValue += 1
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as a failure in a snackbar.
            throw ce
        } catch (e: Exception) {
            aiText.value = msg // keep the message if it never got through
            snack.showSnackbar(e.message ?: "Couldn't reach the AI on ${ctrl.pc.name}")
        } finally {
            // Cleared on every path. A stuck true would make the guard above reject every later
            // send.
            aiSending.value = false
        }
    }
}

/**
 * One chunk of microphone audio from the screen's [MicRecorder]: transcribe
 * it on the PC and hand the text to the AI assistant.
 */
fun onPcmCaptured(
    scope: CoroutineScope,
    app: App,
    snack: SnackbarHostState,
    recorder: MicRecorder,
    listening: MutableState<Boolean>,
    hearing: MutableState<Boolean>,
    aiText: MutableState<String>,
    ctrl: RemoteControl.Session?,
    aiSending: MutableState<Boolean>,
    aiSpoken: MutableState<Boolean>,
    speaker: Speaker,
    prefs: SharedPreferences,
    aiChat: MutableState<String?>,
    aiState: MutableState<RemoteControl.AgentState?>,
    aiWatch: MutableIntState,
    pcm: ShortArray,
) {
    scope.launch {
        if (ctrl == null) {
            snack.showSnackbar("Pick the PC you're speaking to first")
            return@launch
        }
        hearing.value = true
        val audio = runCatching { app.whisper.encodeWav(pcm) }
            .getOrElse {
                // A chunk that fails to encode is dropped without a message.
                hearing.value = false
                return@launch
            }
        try {
            val text = app.whisper.transcribeWav(ctrl, audio)
            // Anything typed meanwhile wins.
            if (aiText.value.isBlank()) aiText.value = text
            // Send straight away in hands-free mode.
            if (recorder.handsFree.value) {
                // Sends whatever is in aiText, so typed text goes instead of the transcript.
                tellAi(ctrl, scope, aiText, aiSending, aiSpoken, speaker, prefs, snack, aiChat, aiState, aiWatch, spoken = true)
            }
        } catch (ce: CancellationException) {
            // Cancellation propagates instead of showing an error.
            throw ce
        } catch (e: Exception) {
            listening.value = false
            snack.showSnackbar(e.message ?: "Couldn't transcribe the recording")
        } finally {
            hearing.value = false
        }
    }
}
