package com.lormedor.ocremote

import android.Manifest
import android.speech.tts.TextToSpeech
import com.lormedor.ocremote.voice.OfflineWhisper
import com.lormedor.ocremote.voice.Stt
import com.lormedor.ocremote.voice.VoiceEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/** The phone's voice parts: the microphone allowed, a 64-bit Arm phone, and a text-to-speech engine
 *  that comes up (Robolectric's never reports its start by itself), speaking [english] or nothing. */
internal fun voicePhone(english: Boolean = true) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    if (english) ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    thread(isDaemon = true) {
        var seen: TextToSpeech? = null
        while (true) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== seen }?.let { seen = it; shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
            Thread.sleep(50)
        }
    }
}

/** From now on the microphone hears [words] in the tone code the speech stand-ins read (one 100 ms tone
 *  a character), after 300 ms of quiet and followed by quiet, at the pace of real time. */
internal fun hear(words: String) {
    val letters = " abcdefghijklmnopqrstuvwxyz0123456789'.,?"
    val audio = ShortArray(4800) + words.lowercase().flatMap { c ->
        val f = 300 + 50 * letters.indexOf(c)
        List(1600) { n -> (8000 * sin(2 * PI * f * n / 16000)).toInt().toShort() }
    }
    var at = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 16L)
            for (i in off until off + size) a[i] = if (at < audio.size) audio[at++] else 0
            return size
        }
    })
}

/** A new chat on the opencode host, the phone's voice parts ready. */
internal fun voiceChat(english: Boolean = true): Phone {
    val phone = Phone().signedIn().connected().start()
    voicePhone(english)
    assertTrue(phone.waitFor(Phone.OC_DIR))
    phone.click(Phone.OC_DIR) // the project row, by its path
    phone.click("New chat")
    phone.click("Start an empty session")
    assertTrue(phone.waitFor("What should we build?"))
    return phone
}

// Each class runs in a JVM of its own: the voice objects (Stt's engine, the model's state) and an open
// voice mode's animation outlive a test.
@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private fun Phone.dictate(words: String) {
        hear(words)
        click("Dictate")
        idle(2500)
        click("Stop dictation")
        assertTrue(texts().toString(), waitFor("$words]"))
    }

    @Test
    fun dictationPutsTheWordsOfEachEngineIntoTheComposer() {
        val phone = voiceChat()
        phone.dictate("hello cloud")
        assertEquals("server", Stt.lastEngineLabel())
        // the user's OpenRouter key (in the on-phone engine's auth.json) goes first
        File(phone.app.local.rootfs, "root/.local/share/opencode/auth.json")
            .apply { parentFile!!.mkdirs(); writeText("""{"openrouter":{"type":"api","key":"k"}}""") }
        phone.dictate("hello key")
        assertTrue(Stt.lastEngineLabel(), Stt.lastEngineLabel()!!.startsWith("your OpenRouter key"))
        // on this phone, its model in place: files of the sizes checked (the download checks their digests too)
        val dir = File(phone.app.filesDir, "models/whisper-small").apply { mkdirs() }
        listOf("small-encoder.int8.onnx" to 112442483L, "small-decoder.int8.onnx" to 262226114L, "small-tokens.txt" to 816730L)
            .forEach { (name, size) -> RandomAccessFile(File(dir, name), "rw").use { it.setLength(size) } }
        File(dir, ".ok").writeText("ok")
        Stt.setEngine(VoiceEngine.Phone)
        phone.dictate("hello phone")
        assertEquals("this phone (Whisper small)", Stt.lastEngineLabel())
    }
}

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @Test
    fun voiceModeSendsWhatItHearsAndSpeaksTheReply() {
        val phone = voiceChat()
        hear("hello voice")
        phone.click("Voice mode")
        assertTrue(phone.texts().toString(), phone.waitFor("Echo: hello voice", 30000))
        assertTrue(phone.until { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty().contains("Echo: hello voice") })
    }
}

@RunWith(RobolectricTestRunner::class)
class VoiceSettingsTest {
    @Test
    fun theVoiceLanguageAndSpeechOffAreKept() {
        val phone = voiceChat(english = false)
        phone.click("Voice mode")
        // speaking an English reply needs a voice that the phone lacks: the fix names English
        assertTrue(phone.texts().toString(), phone.waitFor("This phone's voice can't speak English"))
        phone.click("Auto")
        phone.click("Speaks: on")
        assertFalse(phone.texts().any { it.contains("can't speak") })
        assertEquals("bn-BD", phone.app.store.voiceLanguage)
        assertFalse(phone.app.store.voiceSpeak)
        phone.click("End voice mode")
        phone.click("Voice mode")
        assertTrue(phone.texts().toString(), phone.waitFor("Speaks: off") && phone.waitFor("বাংলা"))
    }
}

@RunWith(RobolectricTestRunner::class)
class WhisperOfferTest {
    @Test
    fun withoutTheModelDictationOnThisPhoneOffersTheDownload() {
        val phone = Phone().signedIn().connected().start()
        voicePhone()
        phone.click("Settings")
        phone.click("On this phone")
        assertTrue(phone.texts().toString(), phone.waitFor("Download voice model"))
        phone.back()
        phone.click(Phone.OC_DIR) // the project row, by its path
        phone.click("New chat")
        phone.click("Start an empty session")
        phone.click("Dictate")
        assertTrue(phone.texts().toString(), phone.waitFor("needs the on-device model"))
    }
}

@RunWith(RobolectricTestRunner::class)
class WhisperTest {
    @Test
    fun aRecognizerReleasedForANewLanguageThatFailsToStartIsNotUsedAgain() {
        val model = listOf("small-encoder.int8.onnx", "small-decoder.int8.onnx", "small-tokens.txt")
            .map { File(OfflineWhisper.dir.apply { mkdirs() }, it).apply { writeText("") } }
        fun transcribe(lang: String) = runCatching { runBlocking { OfflineWhisper.transcribe(ShortArray(16000), lang) } }
        assertTrue(transcribe("en").isSuccess)
        // The model goes missing: French can't start, and English, whose recognizer was released for it, can't either.
        model[0].delete()
        assertTrue(transcribe("fr").isFailure)
        assertTrue(transcribe("en").isFailure)
    }
}
