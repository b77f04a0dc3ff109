package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.voice.Speaker

/**
 * Speak, but never throw. Flags text that contains Bengali script.
 */
internal suspend fun speakSafely(speaker: Speaker, say: String) {
    // Any character in U+0980..U+09FF sets the flag; failures are dropped.
    runCatching {
        speaker.speak(say, say.any { it.code in 0x0980..0x09FF })
    }
}
