package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.App
import com.lormedor.ocremote.design.DesignStore

import kotlinx.serialization.json.JsonObject

// Local designs only count while the bundle is installed; otherwise, or on failure, this is empty.
fun loadDesigns(app: App): List<JsonObject> {
    // Any exception from the installed check or the list call gives an empty list.
    return runCatching {
        if (app.local.installed) DesignStore.list() else emptyList()
    }.getOrDefault(emptyList())
}
