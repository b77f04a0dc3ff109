package com.lormedor.ocremote.data

import com.lormedor.ocremote.App

/**
 * Points the app at the linked computer whose id equals `key`.
 * If the lookup fails or no computer has that id, the server stays unchanged;
 * `then` runs either way.
 */
suspend fun goToComputer(app: App, then: () -> Unit, key: String) {
    // A failing lookup counts as no match, and if ids repeat the first matching computer wins.
    val comp = runCatching { app.cloud.computers() }.getOrNull()?.firstOrNull { it.id == key }
    if (comp != null) app.switchServer { app.store.useComputer(comp.id, comp.name, comp.url, comp.key) }
    then()
}
