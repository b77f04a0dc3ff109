package com.lormedor.ocremote.ui.components

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import com.lormedor.ocremote.voice.MicRecorder
import com.lormedor.ocremote.voice.Stt
import com.lormedor.ocremote.voice.isPhantom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Voice dictation controller built on MicRecorder's voice-activity chunks:
//
//  • With a cloud engine it gives a live preview: while you're still speaking,
//    the sentence-so-far is transcribed in the background and shown as it grows.
//  • Audio is committed as a final request once the in-flight window reaches
//    the 20-second cap, or when finish() is called.
//
// finish() flushes the final partial chunk and returns the combined transcript.
class VoiceController(private val ctx: Context) {

    var listening by mutableStateOf(false); private set
    var level by mutableFloatStateOf(0f); private set   // input level (live waveform)
    var error by mutableStateOf<String?>(null)
    var language by mutableStateOf("bn-BD")
    var needsFallback by mutableStateOf(false)          // true when no STT is usable
    // True while sound is detected (mic open + speech). The simple "active" cue —
    // an easy-to-understand mic indicator, not a VAD promise.
    var speaking by mutableStateOf(false); private set
    // Number of in-flight final transcriptions.
    var pending by mutableStateOf(0); private set
    // True when transcription runs on-device rather than in the cloud.
    var offlineEngine by mutableStateOf(false); private set

    /** Combined transcript so far. */
    // Only NON-blank segments are joined, so a blank slot never leaves dangling spaces.
    val text: String get() = segs.filter { it.isNotBlank() }.joinToString(" ").trim()

    // Always reports available; usability is checked in start().
    fun available() = true
    /**
     * Languages other than bn or en pass null to the transcriber.
     */
    private fun whisperLang(): String? = when {
        language.startsWith("bn") -> "bn"
        language.startsWith("en") -> "en"
        else -> null
    }

    // Transcript text per sentence slot; live previews and final results both write here.
    internal val segs = mutableStateListOf<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var recorder: MicRecorder? = null
    private val jobs = mutableListOf<kotlinx.coroutines.Job>()
    private var cur = 0                              // sentence slot being spoken (0-based)
    // The in-flight chunk being captured: raw PCM chunks + a running count.
    // Merged into one snapshot only when a request actually fires.
    private val window = ArrayList<ShortArray>()
    private var windowSamples = 0
    internal val done = mutableListOf<Boolean>()     // slot's audio committed/finalized
    private var previewJob: kotlinx.coroutines.Job? = null   // the single in-flight preview
    private var previewJobIdx = -1                           // slot it is previewing
    private var previewJobSamples = 0                        // sample count it targeted
    internal val previewed = HashMap<Int, Int>()     // slot -> sample count last previewed
    // Session generation. start(), finish() and cancel() bump it and every request job
    // captures it, so a straggling transcription from a closed or restarted session
    // can NOT touch `segs`/`done`/`previewed` of the new one.
    private var generation = 0

    private fun reset() {
        // reset() always leaves exactly one empty, unfinished slot, so segs[cur] and done[cur] are
        // valid from the start.
        segs.clear(); segs.add("")
        done.clear(); done.add(false)
        window.clear(); windowSamples = 0
        cur = 0
        previewed.clear()
        previewJob = null; previewJobIdx = -1; previewJobSamples = 0
        jobs.clear()
        pending = 0
    }

    fun start() {
        error = null; needsFallback = false
        // The check returns before bumping the generation, so a failed start leaves the previous
        // session's state alone.
        if (!Stt.usable()) { needsFallback = true; return }
        generation++                          // invalidate any prior session's requests
        val gen = generation
        reset()
        offlineEngine = !Stt.willUseCloud()
        val rec = MicRecorder(
            600, 12000, 200, 2000,
            { level = it },
            { speaking = true },
            { chunk -> speaking = false; if (gen == generation) onChunk(chunk) },
        )
        // On failure the controller stays not listening and error is set.
        if (rec.start()) { recorder = rec; listening = true } else { error = "Couldn't open the microphone" }
    }

    private fun onChunk(pcm: ShortArray) {
        window.add(pcm); windowSamples += pcm.size
        // 320000 samples is the 20-second cap, which works out to 16000 samples per second. A
        // chunk that reaches it commits the window instead of previewing it.
        if (windowSamples >= 320000) commitWindow() else maybePreview()
    }

    /** Merge the in-flight window into one contiguous snapshot. */
    private fun concat(): ShortArray {
        val out = ShortArray(windowSamples)
        var o = 0
        for (c in window) { System.arraycopy(c, 0, out, o, c.size); o += c.size }
        return out
    }

    /** Phantom transcripts become blank; anything else is trimmed. */
    internal fun clean(t: String): String = if (isPhantom(t)) "" else t.trim()

    /** Fire a live preview of the in-flight sentence: one request at a time,
     *  skipped on offline engines. Transcribes the whole sentence-so-far so the
     *  words grow in place. */
    internal fun maybePreview() {
        if (offlineEngine) return
        if (previewJob?.isActive == true) return                  // already previewing — let it finish
        val idx = cur
        val n = windowSamples
        // At 16000 samples per second, 8000 samples is half a second. Shorter windows are not
        // previewed.
        if (n < 8000) return
        // A preview is skipped when this slot was already previewed at exactly this sample count.
        if (previewed[idx] == n) return                       // nothing new since last preview
        val pcm = concat()
        val gen = generation
        val lang = whisperLang()
        // This records the target slot and size so commitWindow() can tell whether it may reuse
        // this preview.
        previewJobIdx = idx; previewJobSamples = n
        previewJob = scope.launch {
            try {
                val t = Stt.transcribe(pcm, lang)
                // Previews must not overwrite a slot once its committed result has set done[idx].
                if (gen == generation && !done[idx]) { segs[idx] = clean(t); previewed[idx] = n }
            } catch (_: Exception) { /* preview failures are silent — the committed request still produces the final text */ }
            // While still listening, clear the tracking job and chain the next preview
            // so newer audio doesn't wait for the next chunk.
            if (gen == generation && listening) { previewJob = null; maybePreview() }
        }
    }

    /** Commit the in-flight window as a final sentence and fire one request for it.
     *  If the latest live preview already transcribed this exact audio, reuse it. */
    private fun commitWindow() {
        // An empty window commits nothing, so no blank slot is added.
        if (windowSamples == 0) return
        val idx = cur
        val pcm = concat()                        // snapshot the audio for this request
        val n = pcm.size
        window.clear(); windowSamples = 0
        // Advancing cur before launching means chunks arriving during the request go to the new
        // slot. segs and done grow together so done[idx] stays valid.
        cur++                                                     // advance to the next sentence
        segs.add("")                                              // grow only when something was said
        done.add(false)
        val gen = generation
        val lang = whisperLang()
        val prevJob = previewJob                  // the in-flight preview, if any
        // Only join it if it targeted THIS slot with the SAME audio.
        val toJoin = if (prevJob?.isActive == true && previewJobIdx == idx && previewJobSamples == n) prevJob else null
        jobs += scope.launch {
            // Await the matching in-flight preview before reading previewed/done for
            // this slot; if that preview already transcribed this exact audio, reuse it
            // and skip a redundant request. The generation guard stops a finished
            // session from being touched.
            toJoin?.join()
            if (gen != generation) return@launch
            // previewed[idx] is set only when a preview's text was actually written to segs, so a
            // match means this exact audio is already transcribed.
            if (previewed[idx] == n) { done[idx] = true; return@launch }
            pending++
            try {
                val t = Stt.transcribe(pcm, lang)
                // On failure the slot keeps whatever preview text it already had.
                if (gen == generation) segs[idx] = clean(t)
            } catch (e: Exception) {
                // surface why
                if (gen == generation) error = e.message ?: "Couldn't transcribe"
            } finally {
                // Mark the slot final so a late preview can't overwrite it.
                if (gen == generation) { done[idx] = true; pending-- }
            }
        }
    }

    /** Release → commit any in-flight window and flush it, then wait for every
     *  queued request (so the final sentence is never missed), return the
     *  combined transcript. */
    suspend fun finish(): String {
        val rec = recorder
        val left = rec?.stop()
        // If stop() handed back nothing but the window holds audio that no preview
        // of this slot has covered, append the recorder's tail to it.
        val tail = rec?.tail()?.takeIf { left == null && windowSamples > 0 && previewed[cur] != windowSamples }
        recorder = null; listening = false; speaking = false; level = 0f
        (left ?: tail)?.let { window.add(it); windowSamples += it.size }
        commitWindow()
        // A copy of the list is iterated while each job is joined.
        for (j in jobs.toList()) j.join()         // wait for ALL transcriptions to land
        val out = text
        // Bumping before reset() makes any chained preview or late job of this session no-op
        // instead of writing into the fresh slot 0.
        generation++                              // fence any straggling callbacks now (before reset)
        reset()
        return out
    }

    fun cancel() {
        // stop() can deliver a final chunk. The bumped generation makes the onChunk callback
        // ignore it.
        generation++                              // fence all in-flight callbacks first, so they can't clobber the reset below
        recorder?.stop(); recorder = null
        listening = false; speaking = false; level = 0f; reset()
    }

    fun switchLanguage(lang: String) { language = lang }

    /**
     * The scope is cancelled here, so this controller cannot launch requests afterwards.
     */
    fun destroy() { cancel(); scope.cancel() }

}
