package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App

internal suspend fun opSync(name: String, p: KeyRing.Provider, app: App, provider: String) {
    when {
        // Only a remove that leaves the provider with no keys clears it.
        name == "remove" && p.keys.isEmpty() -> {
            KeyRing.tell(app, provider, null)
            KeyRing.reloadDue = true
        }
        else -> Unit
    }
    // Apply runs on every op, before sync.
    KeyRing.apply(app)
    KeyRing.sync()
}
