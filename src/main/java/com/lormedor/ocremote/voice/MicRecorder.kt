/*
 * Captures 16 kHz mono 16-bit audio on a background thread and splits it into utterances. Each
 * frame's RMS is compared against an adaptive noise floor, and loud frames plus a preroll of
 * earlier frames are grouped together. start opens AudioRecord with optional noise suppression and
 * echo cancellation, then spawns loop, which posts level, speech-start and utterance callbacks to
 * the main thread. stop and flushNow end the loop and return pending audio only if it held enough
 * speech. wav wraps PCM in a 44-byte header. current, speechMs, silenceMs and inSpeech are written
 * by the loop thread and reset by the caller after joining it.
 */
package com.lormedor.ocremote.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.collections.ArrayDeque
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Microphone capture + a tiny energy-based VAD. It emits whole utterances
 * (raw 16-bit 16 kHz mono PCM). Thresholds adapt to the noise floor.
 */
class MicRecorder(
    private val endSilenceMs: Int,
    private val maxUtteranceMs: Int = 25_000,
    private val minSpeechMs: Int = 250,
    prerollMs: Int = 300,
    private val onLevel: (Float) -> Unit = {},
    private val onSpeechStart: () -> Unit = {},
    private val onUtterance: (ShortArray) -> Unit,
) {
    // Callbacks are posted here so they run on the main looper, not on the capture thread.
    private val main = Handler(Looper.getMainLooper())

    // Growable short collector.
    private class ShortStream {
        // 16000 * 4 = 64000 samples.
        private var buf = ShortArray(RATE * 2 * 2) // ~4s start
        var size = 0
            private set
        fun write(s: ShortArray) {
            if (size + s.size > buf.size) {
                // Grows to at least double, or exactly enough for one oversized write; e.g. 64000
                // used plus 320 new gives 128000.
                buf = buf.copyOf(max(buf.size * 2, size + s.size))
            }
            System.arraycopy(s, 0, buf, size, s.size)
            size += s.size
        }

        // Returns a trimmed copy, so later writes or reset do not alter the caller's array.
        fun toArray(): ShortArray = buf.copyOf(size)

        fun reset() {
            size = 0
            // Buffers above RATE*30*2 = 960000 samples (60 s) shrink back to the 4 s size, so one
            // long utterance does not keep that memory.
            if (buf.size > RATE * 30 * 2) buf = ShortArray(RATE * 2 * 2)
        }
    }

    private var record: AudioRecord? = null
    // Effects on the capture, released with it.
    private val effects = ArrayList<android.media.audiofx.AudioEffect>()
    private var thread: Thread? = null
    // Volatile because stop and flushNow clear it from the caller thread while loop polls it on
    // the mic thread.
    @Volatile private var running = false

    private val current = ShortStream()
    private var inSpeech = false
    private var silenceMs = 0
    private var speechMs = 0

    // Frames kept before speech onset, at least 5.
    private val prerollFrames = (prerollMs / (FRAME.toLong() * 1000 / RATE)).toInt().coerceAtLeast(5)
    // With 20 ms frames, the default 300 ms preroll keeps 15 frames here, dropping the oldest from
    // the front.
    private val preroll = ArrayDeque<ShortArray>()

    /** Open the mic and start detecting. Requires RECORD_AUDIO granted. */
    fun start(): Boolean {
        // A second start while running leaves the existing capture untouched.
        if (running) return true
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A value of zero or less is an error code, meaning this rate/format is unsupported.
        if (minBuf <= 0) return false
        val r = try {
            // Buffer is at least FRAME*16 = 5120 bytes, about 160 ms of audio.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME * 16),
            )
        } catch (e: Exception) {
            return false
        }
        // Construction can return without throwing yet leave the record uninitialized; it is
        // released so the mic is not held.
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return false
        }
        // Effects are best-effort: unavailable, null or throwing effects are skipped and capture
        // proceeds without them.
        runCatching {
            if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                val n = android.media.audiofx.NoiseSuppressor.create(r.audioSessionId)
                n?.enabled = true
                n?.let { effects += it }
            }
        }
        runCatching {
            if (android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                val a = android.media.audiofx.AcousticEchoCanceler.create(r.audioSessionId)
                a?.enabled = true
                a?.let { effects += it }
            }
        }
        try {
            r.startRecording()
        } catch (e: Exception) {
            r.release()
            return false
        }
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            r.release()
            return false
        }
        record = r
        // Set before the thread starts so loop's while check passes on entry.
        running = true
        current.reset()
        speechMs = 0
        silenceMs = 0
        inSpeech = false
        preroll.clear()
        thread = Thread({ loop(r) }, "mic").also { it.start() }
        return true
    }

    /** Stop and flush any in-progress utterance. */
    fun stop(): ShortArray? {
        running = false
        // Waits up to 600 ms for loop to see running=false and return from its current read.
        thread?.join(600)
        thread = null
        record?.let {
            runCatching { it.stop() }
            it.release()
        }
        record = null
        // Releases each effect, ignoring failures, then empties the list.
        effects.onEach { runCatching { it.release() } }.clear()
        // Posts a zero level so a meter falls to silence; flushNow does not.
        main.post { onLevel(0f) }
        // Pending audio is returned only if it holds at least minSpeechMs of loud frames.
        val tail = if (speechMs >= minSpeechMs) current.toArray() else null
        current.reset()
        speechMs = 0
        silenceMs = 0
        inSpeech = false
        return tail
    }

    /** Returns and clears the buffered preroll audio, or null if there is none. */
    fun tail(): ShortArray? {
        if (preroll.isEmpty()) return null
        // Frames are joined oldest first; preroll only fills while no speech is in progress.
        val out = ShortArray(preroll.sumOf { it.size })
        var o = 0
        for (f in preroll) {
            System.arraycopy(f, 0, out, o, f.size)
            o += f.size
        }
        preroll.clear()
        return out
    }

    /** Stop capture and return the in-progress utterance, without resetting the level. */
    fun flushNow(): ShortArray? {
        val t = thread
        running = false
        t?.join(600)
        // Unlike stop, the pending audio is taken before the record is released.
        val left = if (speechMs >= minSpeechMs) current.toArray() else null
        current.reset()
        speechMs = 0
        silenceMs = 0
        inSpeech = false
        record?.let {
            runCatching { it.stop() }
            it.release()
        }
        record = null
        effects.onEach { runCatching { it.release() } }.clear()
        thread = null
        return left
    }

    private fun loop(r: AudioRecord) {
        val frame = ShortArray(FRAME)
        var noiseFloor = -1.0
        var frames = 0
        var lastLevelAt = 0L
        while (running) {
            // Blocking read of up to FRAME samples; zero is retried, a negative error code ends
            // the loop.
            val n = r.read(frame, 0, FRAME)
            if (n <= 0) {
                if (n < 0) break
                continue
            }
            frames++
            // RMS + adaptive noise floor.
            var sum = 0.0
            for (i in 0 until n) {
                val s = frame[i].toDouble()
                sum += s * s
            }
            val rms = sqrt(sum / n)
            // The first frame seeds the floor; quieter frames pull it down fast, louder ones lift
            // it slowly, e.g. floor 200 with rms 100 gives 190, with rms 1000 gives 200.8.
            noiseFloor = if (noiseFloor < 0) rms else if (rms < noiseFloor) noiseFloor * 0.9 + rms * 0.1 else noiseFloor * 0.999 + rms * 0.001
            // E.g. floor 100 gives 420 (the minimum), floor 300 gives 780.
            val threshold = max(noiseFloor * 2.6, 420.0)
            // The first 10 frames (200 ms) are never loud while the floor settles.
            val loud = rms > threshold && frames > 10 // ignore VAD init

            val now = System.currentTimeMillis()
            // Throttles level posts to at most one per 50 ms.
            if (now - lastLevelAt > 50) {
                lastLevelAt = now
                // E.g. rms 1000 gives about -30.3 dB, which maps to about 0.62.
                val db = 20 * log10(max(rms, 1.0) / 32768.0)
                val lvl = ((db + 55) / 40).coerceIn(0.0, 1.0).toFloat() // ~ -55..-15 dB
                main.post { onLevel(lvl) }
            }

            // Copied because frame is overwritten by the next read.
            val copy = frame.copyOf(n)
            if (!inSpeech) {
                preroll.addLast(copy)
                while (preroll.size > prerollFrames) preroll.removeFirst()
                if (loud) {
                    inSpeech = true
                    // The triggering frame is already in preroll, so the utterance begins with the
                    // buffered lead-in plus that frame.
                    for (p in preroll) current.write(p)
                    preroll.clear()
                    speechMs = FRAME * 1000 / RATE
                    silenceMs = 0
                    main.post { onSpeechStart() }
                }
            } else {
                // Quiet frames are appended too, so up to endSilenceMs of trailing silence stays
                // in the utterance.
                current.write(copy)
                if (loud) {
                    speechMs += FRAME * 1000 / RATE
                    silenceMs = 0
                } else {
                    silenceMs += FRAME * 1000 / RATE
                }
                // Length from sample count: 16000 samples is 1000 ms.
                val total = current.size * 1000 / RATE
                // E.g. endSilenceMs 800 ends after 40 consecutive quiet frames.
                if (silenceMs >= endSilenceMs || total >= maxUtteranceMs) {
                    // With the default 250 ms, at least 13 loud frames are needed; shorter bursts
                    // are dropped without a callback.
                    val utter = if (speechMs >= minSpeechMs) current.toArray() else null
                    current.reset()
                    speechMs = 0
                    silenceMs = 0
                    inSpeech = false
                    if (utter != null) main.post { onUtterance(utter) }
                }
            }
        }
    }

    companion object {
        const val RATE = 16000
        private const val FRAME = 320 // 20 ms

        /** 16 kHz mono 16-bit PCM -> WAV bytes. */
        fun wav(pcm: ShortArray): ByteArray {
            // Two bytes per 16-bit sample.
            val dataLen = pcm.size * 2
            val out = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
            // RIFF header
            out.put("RIFF".toByteArray())
            // RIFF size is total length minus 8: 44 + dataLen - 8.
            out.putInt(36 + dataLen)
            out.put("WAVE".toByteArray())
            // fmt chunk
            out.put("fmt ".toByteArray())
            // Size of the PCM fmt chunk body.
            out.putInt(16)
            out.putShort(1) // PCM
            out.putShort(1) // mono
            out.putInt(RATE)
            out.putInt(RATE * 2) // byte rate
            out.putShort(2) // block align
            out.putShort(16) // bits per sample
            out.put("data".toByteArray())
            out.putInt(dataLen)
            // Samples are written little-endian, following the buffer's byte order.
            for (s in pcm) out.putShort(s)
            return out.array()
        }
    }

}
