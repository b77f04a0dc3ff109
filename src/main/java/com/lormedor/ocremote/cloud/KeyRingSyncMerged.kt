package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App
import kotlinx.serialization.json.JsonObject

/** Pushes the local ring to the cloud and returns the merged ring, or null if that failed. */
internal suspend fun keyRingSyncMerged(app: App): JsonObject? = runCatching {
    // Any failure, from encoding the ring or from the cloud call, becomes null here.
    app.cloud.keyringSync(KeyRing.enc(KeyRing.ring.value))
}.getOrNull()
