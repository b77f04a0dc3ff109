package com.lormedor.ocremote.voice

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.data.Part
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class VoiceConversation(
    private val ctx: Context,
    private val sessionId: String,
    private val dir: String,
    private val model: () -> ModelRef?,
    private val agent: () -> String?,
) {
    var phase by mutableStateOf(VoicePhase.Starting); private set
    var level by mutableFloatStateOf(0f); private set
    var you by mutableStateOf(""); private set
    var reply by mutableStateOf(""); private set
    var note by mutableStateOf<String?>(null)
    var language by mutableStateOf(App.instance.store.voiceLanguage)
    var muted by mutableStateOf(false); private set

    /** Whether replies are spoken aloud; kept in the store. */
    var speak by mutableStateOf(App.instance.store.voiceSpeak); private set

    /** Label of the speech-to-text engine that heard the last turn. */
    var engine by mutableStateOf<String?>(null)
        private set

    private val speaker = Speaker(ctx)
    private var loop: Job? = null
    private var recorder: MicRecorder? = null

    /** The pending capture, completed by the recorder, a tap, mute or stop. */
    private var utterance: CompletableDeferred<ShortArray?>? = null
    private var skipSpeech = false

    /** Why speech is unavailable, or null when it works or speaking is off. */
    val voiceFix: VoiceFix? get() = if (speak) speaker.fix else null

    fun toggleSpeak() {
        speak = !speak
        App.instance.store.voiceSpeak = speak
        if (!speak) speaker.stop()
    }

    /** A voice fix was opened, so the speaker checks its voices again. */
    fun voiceFixOpened() = speaker.recheck()

    fun start(scope: CoroutineScope) {
        // Calling start again while the loop is running does nothing, so only one loop ever runs.
        if (loop?.isActive == true) return
        loop = scope.launch { run() }
    }

    private suspend fun run() {
        val state = App.instance.state
        // Prepare speech up front so it is ready by the first reply.
        if (speak) speaker.prepare(language.startsWith("bn"))
        while (coroutineContext.isActive) {
            // While muted, the mic is closed and the loop sits idle.
            if (muted) {
                phase = VoicePhase.Paused
                delay(300)
                continue
            }
            // 1. Listen, hands-free, until the speaker stops talking.
            phase = VoicePhase.Listening
            val pcm = listenOnce()
            // Mute completes the pending capture with null, so the muted check here also catches a
            // capture that ended because of muting.
            if (pcm == null || muted) continue  // nothing captured, or muted meanwhile

            // 2. Transcribe. On failure show the reason and listen again.
            phase = VoicePhase.Transcribing
            val text = try {
                // Recognise in the language the conversation is set to, or let
                // the engine decide.
                val lang = when {
                    language.startsWith("bn") -> "bn"
                    language.startsWith("en") -> "en"
                    else -> null
                }
                Stt.transcribe(pcm, lang)
            } catch (e: Exception) {
                note = e.message ?: "Couldn't understand that"
                phase = VoicePhase.Error
                // The pause keeps the error visible before the next listen.
                delay(2500)
                continue
            }
            // A phantom transcript is dropped and no prompt is sent.
            if (isPhantom(text)) continue
            engine = Stt.lastEngineLabel()
            you = text
            reply = ""
            note = null

            // 3. Ask this session, with the chosen model and agent.
            phase = VoicePhase.Thinking
            // Snapshot the ids that exist before sending, so awaitAnswer only counts assistant
            // messages created by this turn and never an older reply.
            val before = state.thread(sessionId).let { t -> t.messages.value.map { it.info.id }.toSet() }
            try {
                state.sendPrompt(sessionId, dir, text, model(), agent())
            } catch (e: Exception) {
                note = e.message ?: "Couldn't send"
                phase = VoicePhase.Error
                delay(2500)
                continue
            }

            // 4. Await the completed assistant message for this turn.
            val answer = awaitAnswer(before)
            // A blank answer (timeout, or no spoken text) skips speaking and goes straight back to
            // listening.
            if (answer.isBlank()) continue
            reply = answer
            engine = Stt.lastEngineLabel()

            // 5. Speak it, if speaking is on and not muted. A tap stops the audio.
            if (speak && !muted) {
                phase = VoicePhase.Speaking
                skipSpeech = false
                val line = speakable(answer)
                if (line.isNotBlank()) speaker.speak(line, hasBangla(answer))
                // Then straight back to listening.
            }
        }
    }

    /** Record one utterance; null if muted or stopped meanwhile. */
    private suspend fun listenOnce(): ShortArray? {
        val flush = CompletableDeferred<ShortArray?>()
        utterance = flush
        val rec = MicRecorder(
            endSilenceMs = 1100,
            maxUtteranceMs = 60000, prerollMs = 350,
            onLevel = { level = it },
            onSpeechStart = { if (phase == VoicePhase.Listening) phase = VoicePhase.Hearing },
            onUtterance = { flush.complete(it) },
        )
        // If the mic can't open, the error shows for 2 seconds and null is returned, so the loop
        // tries again.
        if (!rec.start()) { note = "Couldn't open the microphone"; phase = VoicePhase.Error; delay(2000); return null }
        recorder = rec
        // The identity check matters because tap(), toggleMute() and stop() clear or replace
        // recorder before completing the capture. In that case this recorder is not stopped a
        // second time here.
        return try { flush.await() } finally {
            // Already taken over by tap(), toggleMute() or stop().
            if (recorder === rec) { rec.stop(); recorder = null }
            level = 0f
        }
    }

    /** Poll until an assistant reply for this turn is complete. */
    private suspend fun awaitAnswer(before: Set<String>): String {
        val state = App.instance.state
        val thread = state.thread(sessionId)
        fun latest(): String {
            val msgs = thread.messages.value.filter { it.info.id !in before && it.info.role == "assistant" }
            val last = msgs.lastOrNull() ?: return ""
            // Only non-synthetic text parts are kept, joined by blank lines. A reply with no such
            // parts yields "".
            return last.parts.filterIsInstance<Part.Text>().filter { !it.synthetic }.joinToString("\n\n") { it.text }.trim()
        }
        // Completed = the assistant message has finished and the session is idle.
        withTimeoutOrNull(20 * 60_000L) {
            while (true) {
                val msgs = thread.messages.value.filter { it.info.id !in before && it.info.role == "assistant" }
                val status = state.statuses.value[sessionId]
                val busy = status == "busy" || status == "retry"
                // A turn counts as done only when the session is neither busy nor retrying, a new
                // assistant message exists, and the last one has a completed value. Any one alone
                // can hold mid-reply.
                if (!busy && msgs.isNotEmpty() && msgs.last().info.completed != null) break
                // Surface a pending permission/question so "needs you" shows.
                val waiting = state.permissions.value.values.any { it.sessionId == sessionId } ||
                    state.questions.value.values.any { it.sessionId == sessionId }
                phase = if (waiting) VoicePhase.NeedsYou else VoicePhase.Thinking
                delay(400)
            }
        }
        return latest()
    }

    /** A tap while hearing sends what was captured so far; while speaking it
     *  stops the audio. Either way the loop comes back to listening. */
    fun tap() {
        when (phase) {
            VoicePhase.Speaking -> {
                speaker.stop()   // the loop then listens for the follow-up
            }
            VoicePhase.Hearing -> {
                val left = recorder?.flushNow()
                // Clearing recorder first makes the finally block in listenOnce skip its own stop.
                recorder = null
                utterance?.complete(left)
            }
            else -> {}
        }
    }

    /** Mute closes the mic and ends any speech, but keeps the conversation. */
    fun toggleMute() {
        muted = !muted
        if (muted) {
            speaker.stop()
            recorder?.stop()
            recorder = null
            // Completing with null wakes listenOnce, and the loop then idles in Paused.
            utterance?.complete(null)
        }
    }

    fun stop() {
        loop?.cancel()
        recorder?.stop()
        recorder = null
        utterance?.complete(null)
        speaker.shutdown()
    }

    /** Stop the agent mid-reply. Fire-and-forget; failures are ignored. */
    fun abortAgent(scope: CoroutineScope) {
        // runCatching swallows any failure from abort.
        scope.launch { runCatching { App.instance.state.abort(sessionId, dir) } }
    }
}
