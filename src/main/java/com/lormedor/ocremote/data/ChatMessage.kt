/*
 * Pairs one message's info with its list of parts.
 */
package com.lormedor.ocremote.data

data class ChatMessage(val info: MessageInfo, val parts: List<Part>)
