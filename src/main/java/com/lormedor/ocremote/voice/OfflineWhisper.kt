/*
 * Keeps an on-device Whisper speech model in the app's files directory and turns recorded 16 kHz
 * audio into text with it. State is published through one flow that refresh, download and delete
 * set. Download fetches each listed file with resume through Range requests and verifies its
 * SHA-256. It writes a marker file only after all three pass, and refresh then needs that marker
 * to report Ready. Transcription and deletion share a mutex, so the cached recognizer is not
 * released while a decode under the lock is using it, and the recognizer is rebuilt whenever the
 * requested language differs.
 */
package com.lormedor.ocremote.voice

import android.os.Build
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ApiException
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * On-device transcription with Whisper small through sherpa-onnx. The model
 * files are downloaded once into the app's files dir and checked by size and
 * SHA-256 before they are marked ready.
 */
object OfflineWhisper {
    const val MODEL = "whisper-small"

    /**
     * One downloadable file: its name inside dir, its exact byte length, and the lowercase hex
     * SHA-256 that sha() must return for it.
     */
    private data class ModelFile(val name: String, val size: Long, val sha: String)

    // expected sizes + digests — downloads check size before transfer and
    // SHA-256 after
    private val FILES = listOf(
        ModelFile("small-encoder.int8.onnx", 112442483L, "4cbe7b22fa9026b843b60a68640c747de05bafb1a11b57edc0e66c232d9f33a9"),
        ModelFile("small-decoder.int8.onnx", 262226114L, "acad50b5c782696e91b55914cc5ab4f756f1532f76e22aa6fc615f39fb69a8ee"),
        ModelFile("small-tokens.txt", 816730L, "b34b360dbb493e781e479794586d661700670d65564001f23024971d1f2fa126"),
    )
    /**
     * Denominator for Downloading progress, so progress reaches 1 only when the last file is
     * complete.
     */
    val totalBytes = FILES.sumOf { it.size }

    /**
     * Downloading and Failed are set only by download; Missing and Ready come from refresh.
     */
    sealed interface State {
        data object Missing : State
        data class Downloading(val progress: Float) : State
        data object Ready : State
        data class Failed(val message: String) : State
        data object Unsupported : State
    }

    internal val dir by lazy { File(App.instance.filesDir, "models/$MODEL") }

    /**
     * Starts as Missing before any disk check; ready() runs the first refresh lazily.
     */
    val state = MutableStateFlow<State>(State.Missing)

    private val lock = Mutex()
    /**
     * Read and replaced only under lock, together with recognizerLang.
     */
    private var recognizer: OfflineRecognizer? = null
    private var recognizerLang: String? = null

    // the model is only offered on arm64 devices
    val supported: Boolean by lazy { Build.SUPPORTED_ABIS.contains("arm64-v8a") }

    /**
     * Ready needs every file at its exact size plus the marker; only lengths are compared here, so
     * content is verified only during download.
     */
    fun refresh() {
        state.value = when {
            !supported -> State.Unsupported
            // Keeps the live progress instead of reporting Missing for half-written files.
            state.value is State.Downloading -> state.value
            FILES.all { File(dir, it.name).length() == it.size } &&
                File(dir, ".ok").exists() -> State.Ready
            else -> State.Missing
        }
    }

    /**
     * Only Missing triggers a disk check, so a Failed state makes this return false until download
     * or delete changes it.
     */
    fun ready(): Boolean {
        if (state.value == State.Missing) refresh()
        return state.value == State.Ready
    }

    suspend fun download() = withContext(Dispatchers.IO) {
        if (!supported) { state.value = State.Unsupported; return@withContext }
        // Checked and set in one step, so a second call that comes at once doesn't run too.
        synchronized(this@OfflineWhisper) {
            // A concurrent second caller returns at once without waiting for the first download's
            // outcome.
            if (state.value is State.Downloading) return@withContext
            state.value = State.Downloading(0f)
        }
        try {
            dir.mkdirs()
            // the marker is dropped before fetching and written after the
            // last file has been verified
            File(dir, ".ok").delete()
            // Derived from the app's shared HTTP client, with a 60 s read timeout for the large
            // bodies.
            val client = App.instance.api.http.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS).build()
            var doneBefore = 0L
            for (f in FILES) {
                val out = File(dir, f.name)
                if (out.length() > f.size) out.delete() // larger than expected: start over
                // A file already at full size is not fetched again but is still hashed below; a
                // shorter one resumes from its length. Example: with 50,000,000 of the encoder's
                // 112,442,483 bytes present, the request carries Range bytes=50000000-.
                if (out.length() < f.size) {
                    var have = out.length()
                    client.newCall(
                        Request.Builder().url("${"https://models.example".trimEnd('/')}/models/$MODEL/${f.name}")
                            .apply { if (have > 0) header("Range", "bytes=$have-") }
                            .build(),
                    ).execute().use { r ->
                        if (r.code != 200 && r.code != 206)
                            throw IOException("Download failed (${r.code})")
                        val append = r.code == 206 // server honored the Range
                        // On 206 writing continues at the old end. On 200 the body is the whole
                        // file, so the partial file is truncated and have reset to zero, keeping
                        // both the file and the progress correct.
                        RandomAccessFile(out, "rw").use { raf ->
                            if (append) raf.seek(have) else { raf.setLength(0); have = 0 }
                            val buf = ByteArray(262_144)
                            var last = 0L
                            val input = r.body!!.byteStream()
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                raf.write(buf, 0, n)
                                have += n
                                val now = System.currentTimeMillis()
                                // Progress is published at most every 250 ms, and because last
                                // starts at zero the first chunk always publishes. Example:
                                // encoder done plus 100,000,000 decoder bytes gives 212,442,483 /
                                // 375,485,327 ≈ 0.566.
                                if (now - last > 250) {
                                    last = now
                                    state.value = State.Downloading(((doneBefore + have).toDouble() / totalBytes).toFloat())
                                }
                            }
                        }
                    }
                }
                // a file that doesn't match its digest is discarded
                if (sha(out) != f.sha) {
                    out.delete()
                    throw IOException("${f.name} was damaged — tap Download again")
                }
                // Adds the declared size, so a skipped or resumed file still counts fully toward
                // later progress.
                doneBefore += f.size
            }
            // Written only after every digest matched.
            File(dir, ".ok").writeText("ok")
            state.value = State.Ready
        } catch (e: Exception) {
            // Files already on disk stay there, so the next call resumes from them; only a file
            // with a wrong digest was removed.
            state.value = State.Failed(e.message ?: "Download failed")
        }
    }

    /**
     * Frees the cached recognizer, removes the whole model directory, then refresh recomputes
     * state from the emptied directory.
     */
    suspend fun delete() {
        // under the lock so a running transcription keeps its recognizer
        lock.withLock {
            recognizer?.release()
            recognizer = null
            withContext(Dispatchers.IO) { dir.deleteRecursively() }
            refresh()
        }
    }

    /**
     * Streams the file in 64 KiB reads and returns two lowercase hex digits per byte, the same
     * form as the listed digests.
     */
    internal fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i ->
            val b = ByteArray(65536)
            while (true) { val n = i.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * PCM 16-bit mono @16 kHz → text. [lang] is a language code; null means
     * "en". The recognizer is reused until the language changes.
     */
    suspend fun transcribe(pcm: ShortArray, lang: String?): String = lock.withLock {
        // Runs while holding the lock, so transcriptions happen one at a time and delete waits for
        // them.
        withContext(Dispatchers.Default) {
            val language = lang ?: "en"
            // Reuse needs both a cached recognizer and a matching language; otherwise a new one is
            // built from the three model files.
            val rec = recognizer?.takeIf { recognizerLang == language } ?: run {
                recognizer?.release()
                // Dropped with its release, so a failed build below can't leave it to be reused.
                recognizer = null
                // Thread count follows the core count, clamped: 8 cores give 4, a single core
                // gives 2.
                val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
                val cfg = OfflineRecognizerConfig(
                    FeatureConfig(MicRecorder.RATE, 80),
                    OfflineModelConfig(
                        whisper = OfflineWhisperModelConfig(
                            File(dir, FILES[0].name).absolutePath,
                            File(dir, FILES[1].name).absolutePath,
                            language,
                            "transcribe",
                            1000,
                        ),
                        numThreads = threads,
                        modelType = "whisper",
                        tokens = File(dir, FILES[2].name).absolutePath,
                    ),
                )
                // Any failure while building becomes an ApiException with code 0, leaving the
                // cache empty.
                val created = try {
                    OfflineRecognizer(null, cfg)
                } catch (e: Throwable) {
                    throw ApiException(0, "Offline voice couldn't start: " + e.message)
                }
                // Cached only after construction succeeded.
                recognizer = created
                recognizerLang = language
                created
            }
            // decode in chunks of 28 s of 16 kHz audio
            val step = 448_000
            (0 until pcm.size step step).joinToString(" ") { off ->
                val end = minOf(pcm.size, off + step)
                // Converts signed 16-bit samples to floats, with -32768 mapping to exactly -1.
                // Example: 960,000 samples (60 s) give chunks at 0, 448,000 and 896,000, the last
                // 64,000 long; each chunk's trimmed text is joined with spaces, and an empty array
                // yields an empty string.
                val samples = FloatArray(end - off) { i -> pcm[off + i] / 32768f }
                // Each chunk gets its own stream, released in finally even when decode throws.
                val stream = rec.createStream()
                try {
                    stream.acceptWaveform(samples, MicRecorder.RATE)
                    rec.decode(stream)
                    rec.getResult(stream).text.trim()
                } finally {
                    stream.release()
                }
            }.trim()
        }
    }
}
