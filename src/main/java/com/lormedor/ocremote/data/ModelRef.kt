package com.lormedor.ocremote.data

/** Identifies a model by provider id and model id. */
data class ModelRef(val providerId: String, val modelId: String) {
    val key get() = "$providerId/$modelId"

    companion object {
        /** Parse strings like "openai/glm-5.1" (providerID split on the first slash). */
        fun parse(key: String?): ModelRef? {
            if (key == null) return null
            // Only the first slash splits, so "a/b/c" gives "a" and "b/c"; no slash or a blank
            // side yields null.
            val i = key.split("/", limit = 2)
            return if (i.size == 2 && i[0].isNotBlank() && i[1].isNotBlank()) ModelRef(i[0], i[1]) else null
        }
    }
}
