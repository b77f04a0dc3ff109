package com.lormedor.ocremote.voice

/** High-level voice loop state. */
enum class VoicePhase { Starting, Listening, Hearing, Transcribing, Thinking, NeedsYou, Speaking, Paused, Error }
