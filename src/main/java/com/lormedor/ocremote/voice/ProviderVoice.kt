package com.lormedor.ocremote.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioTrack
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.Diag
import com.lormedor.ocremote.cloud.KeySync
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.data.s
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Speech to text and text to speech through the user's OpenRouter key.
 */
object ProviderVoice {

    /** The system property `ocremote.openrouter.url` points it elsewhere (e.g. a stand-in on this machine). */
    private val BASE get() = System.getProperty("ocremote.openrouter.url") ?: "https://openrouter.ai/api/v1"

    /**
     * Each list is tried in order; a model the account answers with 400/404 is skipped from then on.
     */
    private val STT_MODELS = listOf("google/gemini-3.5-transcribe", "openai/gpt-4o-transcribe", "google/chirp-3", "openai/whisper-large-v3")
    private val TTS_MODELS = listOf("google/gemini-3.8-flash-lite-tts", "google/gemini-3.8-flash-tts", "google/gemini-2.5-flash-tts")

    /**
     * Voice names that can be chosen; the chosen one is sent with every speech request.
     */
    val VOICES = listOf("Kore", "Aoede", "Leda", "Zephyr", "Puck", "Charon", "Fenrir", "Orus")

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val prefs by lazy { App.instance.getSharedPreferences("oc_voice", Context.MODE_PRIVATE) }

    /** The app's client with longer timeouts for sending and fetching audio. */
    private val http: OkHttpClient by lazy {
        // newBuilder() shares the app client's connection pool and interceptors and changes only
        // the timeouts.
        App.instance.api.http.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** What is playing right now, so release() and stop() can cut it short. */
    @Volatile private var track: AudioTrack? = null
    @Volatile private var player: android.media.MediaPlayer? = null
    @Volatile private var playing: kotlinx.coroutines.Job? = null

    /**
     * Defaults to on when never set.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("provider_voice", true)
        set(v) { prefs.edit().putBoolean("provider_voice", v).apply() }

    var voice: String
        get() = prefs.getString("provider_voice_name", "Kore") ?: "Kore"
        set(v) { prefs.edit().putString("provider_voice_name", v).apply() }

    /** The model, without its provider prefix, that last transcribed successfully. */
    @Volatile var lastSttModel: String? = null; private set
    /** The last reason the account refused us; cleared by the next success. */
    @Volatile var problem: String? = null; private set

    fun hasKey(): Boolean = key() != null
    private fun key(): String? = KeySync.keyFor("openrouter")

    /** Whether a call should even be attempted. */
    fun usable(): Boolean = enabled && System.currentTimeMillis() >= downUntil && hasKey()

    private class Refused(val code: Int, message: String) : Exception(message)

    private fun refused(code: Int, body: String, model: String): Refused {
        // Prefer the provider's own error message over a bare HTTP code.
        val msg = runCatching {
            (Json.parseToJsonElement(body) as JsonObject).o("error")?.s("message")
        }.getOrNull() ?: "OpenRouter answered $code"
        // 400/404 is one model being unavailable, not the account being wrong, so only that
        // model is skipped; an auth or balance answer backs off for ten minutes.
        when (code) {
            401, 403 -> { problem = "OpenRouter did not accept the key"; downUntil = System.currentTimeMillis() + 600_000 }
            402 -> { problem = "The OpenRouter balance is empty"; downUntil = System.currentTimeMillis() + 600_000 }
            // skip lives only in memory, so skipped models are tried again after the process
            // restarts.
            400, 404 -> synchronized(skip) { skip += model }
        }
        return Refused(code, msg)
    }

    /** Until when no call is attempted, after an auth or balance refusal. */
    @Volatile private var downUntil = 0L

    /** Models this account refused, so a second call does not pay again to learn the same thing. */
    private val skip = HashSet<String>()
    /**
     * The list is copied under the lock, so a refusal recorded mid-loop does not change the list
     * being iterated.
     */
    private fun models(all: List<String>): List<String> =
        synchronized(skip) { all.filterNot { it in skip } }

    // --- speech to text -----------------------------------------------------------------

    /** WAV in, trimmed text out. [lang], when given, is sent along as the language. */
    suspend fun transcribe(wav: ByteArray, lang: String?): String = withContext(Dispatchers.IO) {
        val k = key() ?: throw ApiException(0, "No OpenRouter key")
        // NO_WRAP keeps the base64 free of line breaks inside the JSON string.
        val audio = android.util.Base64.encodeToString(wav, android.util.Base64.NO_WRAP)

        // 400/404 mean "this account has no route to that model" - try the next one down the list.
        // Anything else (401/402/403/429) would refuse every model the same way, so stop early.
        var last: Exception? = null
        // When every model has been skipped, the loop does not run, last stays null, and the
        // generic message is thrown.
        for (model in models(STT_MODELS)) {
            val body = buildJsonObject {
                put("model", model)
                // The audio goes inline as base64, with its format.
                put("input_audio", buildJsonObject { put("data", audio); put("format", "wav") })
                // The language field is omitted when lang is null.
                if (lang != null) put("language", lang)
            }
            val req = Request.Builder()
                .url("$BASE/audio/transcriptions")
                .header("Authorization", "Bearer $k")
                .header("X-Title", "PocketCrew")
                .post(body.toString().toRequestBody(JSON))
                .build()

            try {
                http.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    // Only a Refused moves on to the next model; a parse error or IOException
                    // escapes straight to the caller.
                    if (!r.isSuccessful) throw refused(r.code, text, model)
                    val out = (Json.parseToJsonElement(text) as JsonObject).s("text").orEmpty().trim()
                    // "openai/gpt-4o-transcribe" is kept as "gpt-4o-transcribe".
                    lastSttModel = model.substringAfter('/')
                    problem = null
                    return@withContext out
                }
            } catch (e: Refused) {
                last = e
                if (e.code != 400 && e.code != 404) break
            }
        }
        // Name the refusal itself, so the caller can say why the account turned it down.
        throw ApiException(0, last?.message ?: "No speech model is available on this OpenRouter account")
    }

    // --- text to speech -----------------------------------------------------------------

    /**
     * Splits a reply into clips: the first is kept short because it gates how long the user waits
     * after tapping the speaker, the following ones are longer so the reply sounds continuous.
     */
    internal fun pieces(text: String): List<String> {
        // The lookbehind splits after the end mark (including the danda) and keeps it with its
        // sentence; a line break splits too, so a list's lines stay whole.
        val sentences = text.trim().split(Regex("(?<=[।.!?])\\s+|\\s*\\n\\s*")).filter { it.isNotBlank() }
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (s in sentences) {
            val limit = if (out.isEmpty()) 160 else 520
            // The +1 counts the joining space. A sentence over 700 always exceeds 520, so cur is
            // flushed here and the long branch below starts from an empty cur.
            if (cur.isNotEmpty() && cur.length + s.length + 1 > limit) { out.add(cur.toString()); cur.clear() }
            // One sentence longer than any sane limit (code, a URL run, a log dump): cut it on
            // spaces rather than ask the model to speak it in a single breath.
            if (s.length > 700) {
                var rest = s
                while (rest.length > 520) {
                    // Cuts at the last space at or before index 520, or hard at 520 when that
                    // space would leave a piece of 200 chars or less. A 1200-char run with no
                    // spaces gives 520, 520, and the last 160 go on into cur.
                    val cut = rest.lastIndexOf(' ', 520).let { if (it > 200) it else 520 }
                    out.add(rest.substring(0, cut)); rest = rest.substring(cut).trim()
                }
                cur.append(rest)
            } else {
                if (cur.isNotEmpty()) cur.append(' ')
                cur.append(s)
            }
        }
        if (cur.isNotBlank()) out.add(cur.toString())
        return out
    }

    /** One reply, piece by piece: [play] plays each clip while the next is fetching. */
    suspend fun speak(text: String): Boolean {
        // No key means nothing is sent and the reply counts as not spoken.
        val k = key() ?: return false
        val parts = pieces(text)
        // Blank text counts as spoken without any request.
        if (parts.isEmpty()) return true

        // Set once a clip has actually played, so a later failure still counts as spoken.
        var played = false
        return try {
          kotlinx.coroutines.coroutineScope {
            // The scope's own Job, so stop() cancels only this reply.
            playing = coroutineContext[kotlinx.coroutines.Job]
            // Capacity 1: one clip is fetched ahead while the current one plays.
            val q = Channel<Clip>(capacity = 1)
            // Closing in finally ends the loop below whether fetching finished or failed. A
            // failure in synth still surfaces from coroutineScope.
            val feeder = launch(Dispatchers.IO) { try { for (p in parts) q.send(synth(k, p)) } finally { q.close() } }
            try {
                for (clip in q) { play(clip); played = true }
            } finally {
                // Also when play() throws: the fetcher must not outlive the reply.
                feeder.cancel()
            }
            true
          }
        } catch (e: CancellationException) {
            release()
            // stop() cancels only the inner scope, so the caller is still active and this counts
            // as done; a cancellation of the caller itself is rethrown.
            if (coroutineContext.isActive) true else throw e
        } catch (e: Exception) {
            release()
            // Swallowed only when something was actually heard; silence reports failure.
            if (played) true else {
                // Failures already explained by problem are not reported again.
                if (problem == null) Diag.report("voice-tts", e.message ?: e.javaClass.simpleName)
                false
            }
        }
    }

    private class Clip(val bytes: ByteArray, val type: String)

    private fun synth(k: String, text: String): Clip {
        var last: Exception? = null
        for (model in models(TTS_MODELS)) {
            val body = buildJsonObject {
                put("model", model)
                put("input", text)
                put("voice", voice)
                // Raw samples, played straight through an AudioTrack.
                put("response_format", "pcm")
                put("instructions",
                    "Speak clearly and naturally, like a helpful assistant talking to a friend. " +
                    "Read the text in the language it is written in.")
            }
            val req = Request.Builder()
                .url("$BASE/audio/speech")
                .header("Authorization", "Bearer $k")
                .header("X-Title", "PocketCrew")
                .post(body.toString().toRequestBody(JSON))
                .build()

            try {
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) {
                        val s = r.body?.string().orEmpty()
                        throw refused(r.code, s, model)
                    }
                    // An IOException is not a Refused, so it leaves the loop at once without
                    // trying the next model.
                    val bytes = r.body?.bytes() ?: throw IOException("empty")
                    // At the default 24000 Hz mono 16-bit, 2000 bytes is about 42 ms of sound.
                    if (bytes.size < 2000) throw IOException("no sound came back")
                    problem = null
                    return Clip(bytes, r.header("Content-Type").orEmpty().lowercase())
                }
            } catch (e: Refused) {
                last = e
                if (e.code != 400 && e.code != 404) break
            }
        }
        throw IOException(last?.message ?: "No voice model is available on this OpenRouter account")
    }

    private suspend fun play(clip: Clip) = withContext(Dispatchers.IO) {
        // Anything not named mpeg or mp3, including an empty content type, is played as PCM.
        if (clip.type.contains("mpeg") || clip.type.contains("mp3")) playMp3(clip.bytes) else playPcm(clip)
    }

    private suspend fun playPcm(clip: Clip) {
        // AudioTrack is fed raw samples, so the rate and channel count named by the content type
        // are read rather than assumed.
        var data = clip.bytes
        // Defaults to 24000 Hz mono when the content type names neither.
        var rate = Regex("rate=(\\d+)").find(clip.type)?.groupValues?.get(1)?.toIntOrNull() ?: 24000
        var channels = Regex("channels=(\\d)").find(clip.type)?.groupValues?.get(1)?.toIntOrNull() ?: 1

        // When the bytes arrived as WAV, the WAV's own header wins over the content type.
        if (data.size > 44 && data[0] == 'R'.code.toByte() && data[1] == 'I'.code.toByte()
              && data[2] == 'F'.code.toByte() && data[3] == 'F'.code.toByte()) {
            // Little-endian WAV header fields: channels at offset 22 and sample rate at 24. Bytes
            // C0 5D 00 00 read as 24000.
            channels = (data[22].toInt() and 0xff) or ((data[23].toInt() and 0xff) shl 8)
            rate = (data[24].toInt() and 0xff) or ((data[25].toInt() and 0xff) shl 8) or
                ((data[26].toInt() and 0xff) shl 16) or ((data[27].toInt() and 0xff) shl 24)
            // Drops the fixed 44-byte header; the rest is played as samples.
            data = data.copyOfRange(44, data.size)   // past the RIFF header
        }
        // An implausible rate falls back to the most common one rather than to an exception.
        if (rate !in 8000..48000) rate = 24000
        // Any channel count other than 2 is played as mono, and bpf follows the same rule.
        val mask = if (channels == 2) android.media.AudioFormat.CHANNEL_OUT_STEREO else android.media.AudioFormat.CHANNEL_OUT_MONO
        // Bytes per frame are 2 per 16-bit sample times channels: 4 for stereo, 2 for mono.
        val bpf = (if (channels == 2) 2 else 1) * 2

        val minBuf = AudioTrack.getMinBufferSize(rate, mask, android.media.AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            android.media.AudioFormat.Builder()
                .setSampleRate(rate).setChannelMask(mask)
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).build(),
            maxOf(minBuf, 8192) * 2, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
        // Published before play() so release() can flush it mid-write.
        track = t
        try {
          t.play()                                  // begin so write() can never block forever
          // Writes are kept at least as large as the track's minimum buffer, and whole frames only.
          val chunk = minBuf.coerceAtLeast(8192)
          // Only whole frames are written: 4801 bytes of mono 16-bit audio (2 bytes a frame) gives
          // 4800.
          val total = data.size - data.size % bpf
          var off = 0
          while (off < total) {
            // release() clears track before flushing, so this stops the writes as soon as stop()
            // runs.
            if (!coroutineContext.isActive || track !== t) break
            val n = t.write(data, off, minOf(chunk, total - off))
            if (n <= 0) break
            off += n
          }
          val frames = off / bpf
          var waited = 0
          // Waits for the playback head to reach the frames written, so a clip's tail is heard
          // before the track is released. The wait is capped at 4000 ms (100 polls of 40 ms) so a
          // stalled head cannot hold the reply.
          while (track === t && coroutineContext.isActive &&
              t.playbackHeadPosition < frames && waited < 4000) { delay(40); waited += 40 }
        } finally {
          // The track is only cleared if it is still THIS one: after stop() the next reply may
          // already have a new AudioTrack.
          if (track === t) track = null
          // pause() and flush() drop any queued samples before release.
          runCatching { t.pause(); t.flush() }
          runCatching { t.release() }
        }
    }

    /** MediaPlayer plays the clip from a cache file, which is deleted afterwards. */
    private suspend fun playMp3(bytes: ByteArray) {
        // nanoTime keeps the file names of successive clips apart.
        val f = File(App.instance.cacheDir, "speech-${System.nanoTime()}.mp3")
        f.writeBytes(bytes)
        val done = CompletableDeferred<Unit>()
        val p = android.media.MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            p.setDataSource(f.absolutePath)
            p.setOnCompletionListener { done.complete(Unit) }
            // An error also completes done, so await() cannot hang on a broken clip. Returning
            // true marks the error handled.
            p.setOnErrorListener { _, _, _ -> done.complete(Unit); true }
            p.prepare(); p.start()
            done.await()
        } finally {
            // Cleared only if still this player, as with track in playPcm.
            if (player === p) player = null
            runCatching { p.release() }
            f.delete()
        }
    }

    private fun release() {
        // Flush whatever is still queued so speech stops at once.
        val t = track
        // track is cleared first so playPcm's write loop sees a different track and quits; its
        // finally then still releases this one.
        if (t != null) { track = null; runCatching { t.pause(); t.flush() } }
        val p = player
        if (p != null) { player = null; runCatching { p.stop() } }
    }

    /** Stops whatever is playing and cancels the reply that is speaking. */
    fun stop() {
        release()
        // Cancels the inner scope in speak(), whose catch then returns true while the caller is
        // still active.
        playing?.cancel()
        playing = null
    }
}
