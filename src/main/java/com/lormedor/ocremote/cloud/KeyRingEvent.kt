package com.lormedor.ocremote.cloud

/**
 * Same delegation as applySync; kept separate per calling event.
 */
internal suspend fun eventSync() = KeyRing.sync()
