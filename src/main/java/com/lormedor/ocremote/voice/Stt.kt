package com.lormedor.ocremote.voice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.CloudConfig
import com.lormedor.ocremote.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Settings-aware transcription facade. Engine preference is persisted ([getEngine]/[setEngine]).
 * [VoiceEngine.Auto] tries the user's provider key or the hosted model when usable and online,
 * else the on-device engine; a hosted-engine error falls back to on-device under Auto.
 * [VoiceEngine.Phone] strictly uses this device.
 */
object Stt {
    private val prefs by lazy { App.instance.getSharedPreferences("oc_voice", Context.MODE_PRIVATE) }

    /**
     * A stored name that matches no enum value falls back to Auto.
     */
    fun getEngine(): VoiceEngine =
        runCatching { VoiceEngine.valueOf(prefs.getString("engine2", VoiceEngine.Auto.name)!!) }
            .getOrDefault(VoiceEngine.Auto)

    fun setEngine(v: VoiceEngine) = prefs.edit().putString("engine2", v.name).apply()

    /** Whether a network with internet is currently available. */
    fun online(): Boolean = runCatching {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network means offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    private fun cloudUsable(): Boolean = CloudConfig.enabled && App.instance.cloud.signedIn

    // The user's own OpenRouter key with a speech model; never used when the engine is Phone.
    private fun providerUsable(): Boolean = getEngine() != VoiceEngine.Phone && ProviderVoice.usable()

    /** Whether any engine can transcribe right now. */
    fun usable(): Boolean = when (getEngine()) {
        VoiceEngine.Cloud -> cloudUsable() || providerUsable()
        VoiceEngine.Phone -> OfflineWhisper.ready()
        VoiceEngine.Auto -> cloudUsable() || providerUsable() || OfflineWhisper.ready()
    }

    /** Peak-normalise quiet recordings before they leave the phone. Near-silence (peak below
     *  1500) and already-healthy levels (peak above 20000) are returned untouched. Gain is
     *  capped at 8x so a lone tap bump can't be massively amplified. */
    internal fun normalize(pcm: ShortArray): ShortArray {
        var peak = 0
        // Negate after widening to Int so -32768 becomes 32768 instead of overflowing.
        for (v in pcm) { val a = if (v < 0) -v.toInt() else v.toInt(); if (a > peak) peak = a }
        // An empty array leaves peak at 0 and is returned as is.
        if (peak !in 1500..20000) return pcm
        // Aims the peak at 26000, capped at 8x. Peak 2000 gives min(8, 13) = 8x, so the peak
        // becomes 16000; peak 13000 gives 2x, so it becomes 26000.
        val gain = minOf(8f, 26000f / peak)
        // Clamp before toShort(), which would otherwise wrap an out-of-range value to the opposite
        // sign.
        return ShortArray(pcm.size) { (pcm[it] * gain).toInt().coerceIn(-32768, 32767).toShort() }
    }

    /** Which engine actually produced the last successful transcription (observable). */
    val lastUsed = MutableStateFlow<VoiceEngine?>(null)

    /** Whether the user's own provider key produced the last transcription. Read right after
     *  [transcribe] returns. */
    private var lastProvider = false

    /** Human label of the last engine, for toasts. */
    fun lastEngineLabel(): String? = when (lastUsed.value) {
        VoiceEngine.Cloud -> if (lastProvider) {
            "your OpenRouter key · ${ProviderVoice.lastSttModel ?: "speech model"}"
        } else { when (App.instance.cloud.lastSttEngine.value) {
            "gpt-4o-transcribe" -> "server · GPT-4o Transcribe"
            "whisper" -> "server · Whisper"
            else -> "server"
        } }
        VoiceEngine.Phone -> "this phone (Whisper small)"
        else -> null
    }

    /** Whether the next transcription will go to a hosted model (vs this phone) — lets the UI
     *  warn that audio leaves the device. Mirrors the cloud-vs-phone decision in [transcribe]. */
    fun willUseCloud(): Boolean = when (getEngine()) {
        VoiceEngine.Cloud -> true
        VoiceEngine.Phone -> false
        VoiceEngine.Auto -> when {
            !cloudUsable() && !providerUsable() -> false
            // If offline and the on-device engine isn't ready, the hosted attempt still runs so
            // its error reaches the user.
            !online() && OfflineWhisper.ready() -> false  // offline fallback can't reach the cloud
            else -> true
        }
    }

    /** Transcribe: provider key if linked, else the hosted engine per the user setting/network
     *  with on-device fallback under [VoiceEngine.Auto], else on-device. */
    suspend fun transcribe(pcm: ShortArray, lang: String?, prompt: String? = null): String {
        val ready = OfflineWhisper.ready()
        if (!willUseCloud()) {
            if (!ready) throw ApiException(0, "Offline voice isn't downloaded — Settings → Voice")
            lastUsed.value = VoiceEngine.Phone
            return OfflineWhisper.transcribe(pcm, lang)
        }
        // Encode + normalise once, off the main thread (the provider and the hosted tier both
        // send WAV).
        val wav = withContext(Dispatchers.Default) { MicRecorder.wav(normalize(pcm)) }
        // Prefer the user's own OpenRouter key. On failure fall through to the account tier
        // (then on-device). A cancellation is never a "failure".
        if (providerUsable()) {
            try {
                return ProviderVoice.transcribe(wav, lang).also {
                    // Set before lastUsed so a collector of lastUsed that calls lastEngineLabel
                    // sees the matching flag.
                    lastProvider = true
                    lastUsed.value = VoiceEngine.Cloud
                }
            } catch (e: Exception) {
                // Rethrown so a cancelled coroutine stops here instead of falling through to the
                // other engines.
                if (e is CancellationException) throw e
                // With nothing to fall back to, the provider error is the answer.
                if (!cloudUsable() && !ready) {
                    throw ApiException(0, ProviderVoice.problem
                        ?: e.message ?: "Couldn't understand that")
                }
            }
        }
        // Also reached after a failed provider attempt, so the label must not credit the provider.
        lastProvider = false
        if (!cloudUsable()) {
            if (!ready) throw ApiException(401, "Sign in (Settings → Account) to use voice input")
            lastUsed.value = VoiceEngine.Phone
            return OfflineWhisper.transcribe(pcm, lang)
        }
        return try {
            App.instance.cloud.transcribe(wav, lang, prompt)
                .also { lastUsed.value = VoiceEngine.Cloud }
        } catch (e: ApiException) {
            // Falls back to this phone only under Auto, only when the on-device engine is ready,
            // and only for code 0 (no HTTP status) or server errors (5xx); 4xx errors such as auth
            // reach the caller.
            if (getEngine() == VoiceEngine.Auto && ready && (e.code == 0 || e.code >= 500)) {
                lastUsed.value = VoiceEngine.Phone
                OfflineWhisper.transcribe(pcm, lang)
            } else throw e
        }
    }
}
