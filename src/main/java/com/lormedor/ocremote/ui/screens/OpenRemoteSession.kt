/*
 * Wraps a fixed target as a suspend function that opens it on any given session.
 */
package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.RemoteControl

internal class OpenRemoteSession(
    private val target: String,
) : suspend (RemoteControl.Session) -> Unit {
    override suspend fun invoke(session: RemoteControl.Session) {
        session.open(target)
    }
}
