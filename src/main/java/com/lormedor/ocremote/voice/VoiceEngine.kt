package com.lormedor.ocremote.voice

/** Which speech-to-text engine to use. [Auto] = hosted when online, offline on-device engine otherwise. */
enum class VoiceEngine { Auto, Cloud, Phone }
