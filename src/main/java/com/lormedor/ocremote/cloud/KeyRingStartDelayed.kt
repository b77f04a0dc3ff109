package com.lormedor.ocremote.cloud

import kotlinx.coroutines.delay

/**
 * Syncs after 5 s; any exception from sync is discarded.
 */
internal suspend fun syncAfterDelay() { delay(5000); runCatching { KeyRing.sync() } }
