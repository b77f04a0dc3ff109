package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App

/** Applies the synced ring to the app. */
internal suspend fun keyRingSyncApply(app: App) {
    // Whatever KeyRing.apply throws reaches the caller, since nothing is caught here.
    KeyRing.apply(app)
}
