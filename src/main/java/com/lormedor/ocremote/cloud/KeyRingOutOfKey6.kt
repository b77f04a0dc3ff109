package com.lormedor.ocremote.cloud

/**
 * Same as outOfKeySync1; exceptions from sync propagate to the caller.
 */
internal suspend fun outOfKeySync6() = KeyRing.sync()
