// Stand-in for the sherpa-onnx library's Kotlin API (com.k2fsa.sherpa.onnx), which no registry here
// serves: only the classes and members voice/OfflineWhisper.kt calls. It holds no speech recognizer and
// reads nothing from the model files beyond checking that they are there. What it decodes is a toy tone
// code, the form in which the tests and the start command feed words to the microphone: each character
// is one 100 ms sine tone of 300 + 50·k Hz, k being its place in TONE_LETTERS. Other sound gives no text.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sqrt

const val TONE_LETTERS = " abcdefghijklmnopqrstuvwxyz0123456789'.,?"

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OfflineWhisperModelConfig(val encoder: String, val decoder: String, val language: String, val task: String, val tailPaddings: Int)

class OfflineModelConfig(val whisper: OfflineWhisperModelConfig, val numThreads: Int, val modelType: String, val tokens: String)

class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var rate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        rate = sampleRate
    }

    fun release() { samples = FloatArray(0) }
}

class OfflineRecognizer(assetManager: AssetManager?, config: OfflineRecognizerConfig) {
    init {
        val m = config.modelConfig
        for (path in listOf(m.whisper.encoder, m.whisper.decoder, m.tokens)) require(File(path).isFile) { "model file missing: $path" }
    }

    fun createStream() = OfflineStream()

    /** Reads the tones from the first loud sample on, one 100 ms block a character, until a quiet block:
     *  a tone of f Hz crosses zero f/5 times in 100 ms, so k = (crossings - 60) / 10. */
    fun decode(stream: OfflineStream) {
        val s = stream.samples
        val block = stream.rate / 10
        var i = s.indexOfFirst { it > 0.03f || it < -0.03f }
        val out = StringBuilder()
        while (i >= 0 && i + block <= s.size) {
            var crossings = 0
            var energy = 0.0
            for (j in i + 1 until i + block) {
                energy += s[j] * s[j]
                if ((s[j] < 0) != (s[j - 1] < 0)) crossings++
            }
            if (sqrt(energy / block) < 0.015) break
            TONE_LETTERS.getOrNull(((crossings - 60) / 10.0).roundToInt())?.let(out::append)
            i += block
        }
        stream.text = out.toString().trim()
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
