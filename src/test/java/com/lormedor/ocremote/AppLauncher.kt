package com.lormedor.ocremote

import android.app.Notification
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric as a program (tools/run-app.sh; not part of `mvn test`,
 * its name does not end in Test). Commands come from -Dapp.actions="a; b; c" or, with
 * -Dapp.interactive=true, from standard input, one a line; after each it prints the screen's texts:
 *   screen | click TEXT | hold TEXT | pull | type LABEL TEXT | back | wait MS | shot NAME | share TEXT
 *   | open SESSIONID DIR | notes | action TITLE LABEL | quit
 * TEXT matches a text or content description; a LABEL of several words goes in quotes.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val phone = Phone().start()
        phone.idle(500)
        val lines: Sequence<String> =
            if (System.getProperty("app.interactive") == "true") generateSequence { print("> "); System.out.flush(); readLine() }
            else (System.getProperty("app.actions") ?: "screen").split(';').asSequence()
        println("screen: " + phone.texts().joinToString(" | "))
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line == "quit") break
            println("$ $line")
            runCatching { phone.command(line) }.onFailure { println("failed: ${it.message?.lineSequence()?.firstOrNull()}") }
            phone.idle(300)
            println("screen: " + phone.texts().joinToString(" | "))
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
            "back" -> back()
            "wait" -> idle(rest.toLong())
            "shot" -> println("screenshot: " + screenshot(rest.ifBlank { "shot" }))
            "share" -> newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
            "open" -> newIntent(Intent(activity, MainActivity::class.java)
                .putExtra("sessionId", rest.substringBefore(' ')).putExtra("directory", rest.substringAfter(' ', "")))
            "notes" -> notifications().forEach { n ->
                println("note: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    n.actions.orEmpty().joinToString("") { " [${it.title}]" })
            }
            "action" -> {
                val n = notifications().first { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.contains(rest.substringBeforeLast(' ')) == true }
                n.actions.first { it.title.toString() == rest.substringAfterLast(' ') }.actionIntent.send()
            }
            else -> println("unknown command: $line")
        }
    }
}
