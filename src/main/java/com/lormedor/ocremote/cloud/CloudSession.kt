package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.data.l
import kotlinx.serialization.json.JsonObject

/** A session stored in the cloud. */
data class CloudSession(
    val info: SessionInfo,
    val raw: JsonObject,
    val updatedAt: Long,
    val deleted: Boolean,
) {
    /** How many messages the backup holds, as the cloud's list gives it. */
    val messageCount: Int get() = raw.l("messageCount")?.toInt() ?: 0
}
