package com.lormedor.ocremote.cloud

/**
 * Delegates to KeyRing.sync with no extra handling or error catching.
 */
internal suspend fun outOfKeySync1() = KeyRing.sync()
