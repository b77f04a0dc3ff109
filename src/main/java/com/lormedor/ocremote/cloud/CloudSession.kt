package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.data.SessionInfo
import kotlinx.serialization.json.JsonObject

/** A session stored in the cloud. */
data class CloudSession(
    val info: SessionInfo,
    val raw: JsonObject,
    val updatedAt: Long,
    val deleted: Boolean,
)
