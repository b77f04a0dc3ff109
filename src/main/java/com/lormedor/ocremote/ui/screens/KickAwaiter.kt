/*
 * Suspends until one value arrives on the channel; the passed scope goes unused.
 */
package com.lormedor.ocremote.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

private class KickAwaiter(
    private val kick: Channel<Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kick.receive()
    }
}
