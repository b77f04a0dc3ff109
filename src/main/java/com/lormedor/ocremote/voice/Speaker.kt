package com.lormedor.ocremote.voice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads text aloud. Uses the provider voice when it is usable; otherwise the
 * phone's own voice engine:
 *
 *  - Picks a locale the engine can speak for the chosen language (falling back
 *    through known Bangla tags), and reports a one-tap [VoiceFix] when the
 *    phone can't speak it.
 *  - Tries every installed engine, not just the phone's default. The first
 *    engine that comes up with a usable voice for the language wins; an engine
 *    that opened but lacks the language is kept only as a last resort.
 */
class Speaker(ctx: Context) {
    private val app = ctx.applicationContext
    private var tts: TextToSpeech? = null
    private var current: CompletableDeferred<Unit>? = null
    /** Set once the installed engines have been tried; [recheck] clears it. */
    private var triedAll = false
    /** Set when the phone can't speak the requested language. Observe from UI. */
    var fix: VoiceFix? by mutableStateOf(null)
        private set

    /** Installed text-to-speech engine packages. */
    private fun installed(): List<String> = runCatching {
        app.packageManager
            .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .mapNotNull { it.serviceInfo?.packageName }
            .distinct()
    }.getOrDefault(emptyList())

    private fun storeIntent(): Intent {
        var i: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$GOOGLE"))
        // Falls back to the web page when no app handles the market scheme.
        if (i.resolveActivity(app.packageManager) == null) {
            i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE"))
        }
        // Needed because activities are started from the application context.
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Opens one engine and waits (at most 5s) for its init. Returns null when
     * the engine can't be created or doesn't initialize successfully in time.
     */
    private suspend fun open(engine: String?): TextToSpeech? {
        val init = CompletableDeferred<Int>()
        val created = try {
            if (engine == null) TextToSpeech(app) { status -> init.complete(status) }
            else TextToSpeech(app, { status -> init.complete(status) }, engine)
        } catch (e: Exception) {
            return null
        }
        // A timeout yields null, which fails the SUCCESS check, so a slow engine is shut down too.
        val status = withTimeoutOrNull(5000) { init.await() }
        if (status != TextToSpeech.SUCCESS) {
            runCatching { created.shutdown() }
            return null
        }
        return created
    }

    /** A locale this engine can actually speak for [bangla], or null. */
    private fun locale(t: TextToSpeech, bangla: Boolean): Locale? {
        val candidates = if (bangla) BANGLA else ENGLISH
        return candidates.firstOrNull { l ->
            runCatching { t.isLanguageAvailable(l) >= TextToSpeech.LANG_AVAILABLE }.getOrDefault(false)
        }
    }

    /**
     * Make sure a voice is ready for [bangla]. Returns true right away when the
     * provider voice is usable; otherwise returns false (and surfaces a [fix])
     * when the phone can't speak it.
     */
    suspend fun prepare(bangla: Boolean): Boolean {
        if (ProviderVoice.usable()) {
            fix = null
            return true
        }
        return prepareLocal(bangla)
    }

    /** The phone-voice path of [prepare], with the engine-discovery cycle. */
    private suspend fun prepareLocal(bangla: Boolean): Boolean {
        tts?.let { t ->
            if (locale(t, bangla) != null) { fix = null; return true }
        }
        // Each engine can take up to 5s to open, so after one full pass later calls go straight to
        // the fix. The pass is repeated only after recheck() or when no engine is held at all.
        if (!triedAll || tts == null) {
            triedAll = true
            // Google's engine first, then the system default, then the rest.
            val engines = installed()
            val order = buildList<String?> {
                if (engines.contains(GOOGLE)) add(GOOGLE)
                add(null) // system default
                engines.filter { it != GOOGLE }.forEach(::add)
            }
            // Keep the current or first opened engine as a fallback in case
            // none can speak the language.
            var usable: TextToSpeech? = tts
            for (engine in order) {
                val t = open(engine) ?: continue
                if (locale(t, bangla) != null) {
                    // The new engine wins, so the previously held fallback is released and only
                    // one engine stays open.
                    if (usable !== t) runCatching { usable?.shutdown() }
                    use(t)
                    fix = null
                    return true
                }
                // Only the first engine that opened without the language is kept. Later ones are
                // shut down at once.
                if (usable == null) usable = t else runCatching { t.shutdown() }
            }
            // The fallback is kept for use, but the locale check has already failed for it, so a
            // fix is still reported below.
            usable?.let { use(it) }
        }
        val engines = installed()
        val lang = if (bangla) "Bangla" else "English"
        fix = when {
            tts == null -> VoiceFix(
                if (engines.isEmpty()) "This phone has no voice (text-to-speech) installed"
                else "This phone's voice (text-to-speech) isn't working",
                "Install Google voice", storeIntent(),
            )
            GOOGLE in engines -> VoiceFix(
                "The $lang voice isn't installed on this phone",
                "Install $lang voice",
                Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                    .setPackage(GOOGLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            else -> VoiceFix("This phone's voice can't speak $lang", "Install Google voice", storeIntent())
        }
        return false
    }

    private fun use(t: TextToSpeech) {
        tts = t
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Only the last chunk carries the id "end", so earlier chunks finishing never release
            // the wait. An error or stop on any chunk releases it at once.
            override fun onDone(id: String?) { if (id == "end") current?.complete(Unit) }
            @Deprecated("old api") override fun onError(id: String?) { current?.complete(Unit) }
            override fun onError(id: String?, code: Int) { current?.complete(Unit) }
            override fun onStop(id: String?, interrupted: Boolean) { current?.complete(Unit) }
        })
    }

    /** Speak [text] and return once it has finished. false = nothing spoken. */
    suspend fun speak(text: String, bangla: Boolean): Boolean {
        // With the provider voice usable, Bangla goes to it; English only when
        // the phone's own engine can't speak English. If the provider voice
        // fails, the phone's engine is tried.
        if (ProviderVoice.usable()) {
            // For English, the phone engine is prepared first, and the provider voice is used only
            // if that fails.
            if (bangla || !prepareLocal(false)) {
                if (ProviderVoice.speak(text)) { fix = null; return true }
            }
        }
        if (!prepareLocal(bangla)) return false
        val t = tts ?: return false
        val loc = locale(t, bangla) ?: return false
        t.language = loc
        t.setSpeechRate(1.05f)
        val done = CompletableDeferred<Unit>()
        // Stored so that stop() and the progress listener can complete this same wait.
        current = done
        // Speak in chunks: the first flushes the queue, the rest are queued.
        val chunks = text.chunked(3500)
        // Empty text queues nothing that would end the wait.
        if (chunks.isEmpty()) return false
        chunks.forEachIndexed { i, c ->
            val r = t.speak(c, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, if (i == chunks.lastIndex) "end" else "c$i")
            // A chunk the engine refuses to queue ends the wait early, so the call doesn't sit out
            // the full timeout.
            if (r != TextToSpeech.SUCCESS) done.complete(Unit)
        }
        // Bounded wait so a swallowed error doesn't leave the player stuck.
        withTimeoutOrNull(240_000) { done.await() }
        return true
    }

    /** Forget that the engines were tried, so the next call screens them again. */
    fun recheck() { triedAll = false }

    fun stop() {
        ProviderVoice.stop()
        runCatching { tts?.stop() }
        // Releases a pending speak() so it returns right away.
        current?.complete(Unit)
    }

    fun shutdown() {
        ProviderVoice.stop()
        runCatching { tts?.stop(); tts?.shutdown() }
        // Clearing this forces the next prepare to rescan the engines.
        tts = null
    }

    private companion object {
        const val GOOGLE = "com.google.android.tts"
        val BANGLA = listOf(Locale("bn", "BD"), Locale("bn", "IN"), Locale("bn"))
        val ENGLISH = listOf(Locale.US, Locale.UK, Locale.ENGLISH)
    }
}
