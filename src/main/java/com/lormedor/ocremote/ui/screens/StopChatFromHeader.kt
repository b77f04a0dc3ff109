/*
 * Hands the chat string to the session's stopChat, suspending until it returns.
 */
package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.RemoteControl

/** Stops the given chat. */
private suspend fun stopChatFromHeader(session: RemoteControl.Session, chat: String) {
    session.stopChat(chat)
}
