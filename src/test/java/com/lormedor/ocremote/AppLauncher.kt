package com.lormedor.ocremote

import android.Manifest
import android.app.Notification
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start: runs the app under Robolectric as a program (tools/run-app.sh; not part of `mvn test`,
 * its name does not end in Test). Commands come from -Dapp.actions="a; b; c" or, with
 * -Dapp.interactive=true, from standard input, one a line; after each it prints the screen's texts:
 *   screen | click TEXT | hold TEXT | pull | type LABEL TEXT | back | wait MS | shot NAME | share TEXT
 *   | open SESSIONID DIR | notes | action TITLE LABEL | leave | say WORDS | quit
 * (say: the microphone hears WORDS, in the tone code the speech stand-ins read; the phone lets the app use it.
 * What the phone's voice speaks is printed as "spoken: TEXT".)
 * leave: the person leaves the app; open (a notification's tap, whose ids notes prints) brings it
 * back. Notifications are allowed, as the person does when the app first asks.
 * Activities the app starts (the installer, a link) print as "started:".
 * TEXT matches a text or content description; a LABEL of several words goes in quotes.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val phone = Phone().start()
        voicePhone()
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phone.idle(500)
        val lines: Sequence<String> =
            if (System.getProperty("app.interactive") == "true") generateSequence { print("> "); System.out.flush(); readLine() }
            else (System.getProperty("app.actions") ?: "screen").split(';').asSequence()
        println("screen: " + phone.texts().joinToString(" | "))
        var said = 0
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line == "quit") break
            println("$ $line")
            runCatching { phone.command(line) }.onFailure { println("failed: ${it.message?.lineSequence()?.firstOrNull()}") }
            phone.idle(300)
            generateSequence { shadowOf(phone.activity).nextStartedActivity }.forEach { println("started: ${it.action} ${it.type.orEmpty()} ${it.data ?: ""}") }
            println("screen: " + phone.texts().joinToString(" | "))
            // what the phone's voice (text to speech) said meanwhile
            val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
            if (spoken.size < said) said = 0
            spoken.drop(said).forEach { println("spoken: $it") }; said = spoken.size
        }
    }

    private fun Phone.command(line: String) {
        val (cmd, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
        when (cmd) {
            "screen" -> Unit
            "click" -> click(rest)
            "hold" -> click(rest, long = true)
            "pull" -> pull()
            "type" -> {
                val quoted = rest.startsWith('"')
                val label = if (quoted) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                type(label, (if (quoted) rest.drop(1).substringAfter('"') else rest.substringAfter(' ', "")).trim())
            }
            "say" -> hear(rest)
            "back" -> back()
            "wait" -> idle(rest.toLong())
            "shot" -> println("screenshot: " + screenshot(rest.ifBlank { "shot" }))
            "share" -> newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
            "leave" -> { controller.pause().stop(); idle(500) }
            "open" -> Intent(activity, MainActivity::class.java)
                .putExtra("sessionId", rest.substringBefore(' ')).putExtra("directory", rest.substringAfter(' ', ""))
                .let { if (app.foreground.value) newIntent(it) else { controller.restart().newIntent(it).resume(); idle() } }
            "notes" -> notifications().forEach { n ->
                println("note: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    n.actions.orEmpty().joinToString("") { " [${it.title}]" } +
                    (n.contentIntent?.let { shadowOf(it).savedIntent }?.let { " -> open ${it.getStringExtra("sessionId")} ${it.getStringExtra("directory")}" } ?: ""))
            }
            "action" -> {
                val n = notifications().first { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.contains(rest.substringBeforeLast(' ')) == true }
                n.actions.first { it.title.toString() == rest.substringAfterLast(' ') }.actionIntent.send()
            }
            else -> println("unknown command: $line")
        }
    }
}
