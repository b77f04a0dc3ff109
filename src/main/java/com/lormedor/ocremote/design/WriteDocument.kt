package com.lormedor.ocremote.design

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Write a design's document on the IO dispatcher. */
internal suspend fun writeDocument(id: String, doc: JsonObject) =
    withContext(Dispatchers.IO) { DesignStore.write(id, doc, false) }
