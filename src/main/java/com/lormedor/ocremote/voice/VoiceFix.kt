package com.lormedor.ocremote.voice

import android.content.Intent

/** Actionable fix for a voice problem: a message, a button label and the intent it launches. */
class VoiceFix(val message: String, val button: String, val intent: Intent)
