package com.lormedor.ocremote.cloud

/**
 * Delegates entirely to KeyRing.sync and adds no work of its own.
 */
internal suspend fun applySync() = KeyRing.sync()
