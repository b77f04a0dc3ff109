package com.lormedor.ocremote.ui.components

import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.MessageInfo
import com.lormedor.ocremote.data.Part

/** A row of the chat list, identified by [key]. */
sealed class ChatRow(val key: String) {
    /**
     * The prefixes keep keys distinct when a message id equals a part id.
     */
    class User(val msg: ChatMessage) : ChatRow("u_${msg.info.id}")

    class Footer(val msg: ChatMessage, val modelName: String?) : ChatRow("f_${msg.info.id}")

    class Error(val info: MessageInfo) : ChatRow("e_${info.id}")

    /** A single message part. */
    class PartRow(val part: Part) : ChatRow("p_${part.id}")

    /**
     * This key is fixed, so a second row of this kind would repeat the key.
     */
    class CutOff : ChatRow("cutoff")

    /** "Working" indicator row. */
    class Working(val since: Long?, val retry: Boolean) : ChatRow("working")
}
