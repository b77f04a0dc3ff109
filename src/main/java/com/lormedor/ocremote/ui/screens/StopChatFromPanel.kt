package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.RemoteControl

/** Stops the given chat. */
private suspend fun stopChatFromPanel(session: RemoteControl.Session, chat: String) {
    // Suspends until stopChat returns; identical to the header's stop action.
    session.stopChat(chat)
}

/** The AI panel's Stop for [chat]. */
internal fun stopChatAction(chat: String): suspend (RemoteControl.Session) -> Unit = { stopChatFromPanel(it, chat) }
