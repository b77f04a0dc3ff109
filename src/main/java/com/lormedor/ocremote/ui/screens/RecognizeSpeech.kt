/*
 * Turns recorded PCM into an assistant request: stops the recorder, switches the UI from listening
 * to hearing, transcribes with a language hint, then passes the trimmed text to tellAi; failures
 * appear as snackbars.
 */
package com.lormedor.ocremote.ui.screens

import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.voice.MicRecorder
import com.lormedor.ocremote.voice.Speaker
import com.lormedor.ocremote.voice.Stt
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** Transcribes the recorded speech and sends the text to the assistant. */
internal suspend fun recognizeSpeech(
    app: App,
    pcm: ShortArray,
    snack: SnackbarHostState,
    recorder: MicRecorder,
    listening: MutableState<Boolean>,
    hearing: MutableState<Boolean>,
    aiText: MutableState<String>,
    session: RemoteControl.Session,
    scope: CoroutineScope,
    aiSending: MutableState<Boolean>,
    aiSpoken: MutableState<Boolean>,
    speaker: Speaker,
    prefs: SharedPreferences,
    aiChat: MutableState<String?>,
    aiState: MutableState<RemoteControl.AgentState?>,
    aiWatch: MutableIntState
) {
    // Cancellation is rethrown so the coroutine still ends; other exceptions show their message,
    // and finally clears hearing on every path, even the empty-transcript return.
    try {
        // A failure from stop is swallowed so transcription still runs.
        runCatching { recorder.stop() }
        listening.value = false; hearing.value = true
        // Only the prefix counts: en-US gives en, bn-BD gives bn, anything else gives null.
        val lang = app.store.voiceLanguage.let { v ->
            when { v.startsWith("bn") -> "bn"; v.startsWith("en") -> "en"; else -> null }
        }
        val said = Stt.transcribe(pcm, lang).trim()
        // Whitespace-only speech counts as empty after trim.
        if (said.isEmpty()) { snack.showSnackbar("I did not catch that. Tap the microphone and say it again."); return }
        aiText.value = said
        tellAi(session, scope, aiText, aiSending, aiSpoken, speaker, prefs, snack, aiChat, aiState, aiWatch, true)
    } catch (ce: CancellationException) { throw ce }
    catch (e: Exception) { snack.showSnackbar(e.message ?: "The recording could not be understood") }
    finally { hearing.value = false }
}
