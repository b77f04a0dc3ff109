package com.lormedor.ocremote.data

// One chat: where it lives, and its state.
data class ElsewhereChat(
    val place: Place,
    val session: SessionInfo,
    val busy: Boolean,
    val waiting: Boolean,
)
