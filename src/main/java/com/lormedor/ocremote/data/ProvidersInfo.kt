package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Everything the model picker needs: the flat list of selectable models plus
 *  the per-provider defaults. `default` maps provider id -> model id. */
data class ProvidersInfo(
    val models: List<ModelOption>,
    val defaults: Map<String, String>,
) {
    /** Human name for a ref, for one-line labels. Falls back to the raw model id. */
    fun nameOf(ref: ModelRef?): String? {
        if (ref == null) return null
        // An unknown ref still gets a label, the bare model id without its provider.
        return models.firstOrNull { it.ref == ref }?.name ?: ref.modelId
    }

    /** Whether the current model sees images — false for unknown refs. */
    fun seesImages(ref: ModelRef?): Boolean = ref != null && models.firstOrNull { it.ref == ref }?.vision == true

    /** The vision-capable subset. */
    val visionModels: List<ModelOption> get() = models.filter { it.vision }

    /** The first provider default that names a known model, else the first model. */
    fun defaultRef(): ModelRef? {
        // When several defaults name known models, the map's iteration order decides which one
        // wins.
        for ((p, m) in defaults) {
            val ref = ModelRef(p, m)
            if (models.any { it.ref == ref }) return ref
        }
        return models.firstOrNull()?.ref
    }

    companion object {
        fun parse(o: JsonObject): ProvidersInfo {
            val models = mutableListOf<ModelOption>()
            a(o, "providers")?.forEach { pe ->
                val prov = pe as? JsonObject ?: return@forEach
                val pid = s(prov, "id") ?: return@forEach
                val pname = s(prov, "name") ?: pid
                // Models come either as an object keyed by model id or as an array; other shapes
                // add no models.
                when (val m = prov["models"]) {
                    is JsonObject -> m.forEach { (mk, mv) ->
                        val mo = mv as? JsonObject
                        // In the object form the key stands in for a missing id or name, so even a
                        // non-object value yields an option.
                        val mid = mo?.let { s(it, "id") } ?: mk
                        models += ModelOption(
                            ref = ModelRef(pid, mid),
                            name = mo?.let { s(it, "name") } ?: mk,
                            providerName = pname,
                            vision = modelSeesImages(mo),
                        )
                    }
                    is JsonArray -> m.forEach { mv ->
                        val mo = mv as? JsonObject ?: return@forEach
                        // Array entries have no key, so entries without an id are dropped.
                        val mid = s(mo, "id") ?: return@forEach
                        models += ModelOption(
                            ref = ModelRef(pid, mid),
                            name = s(mo, "name") ?: mid,
                            providerName = pname,
                            vision = modelSeesImages(mo),
                        )
                    }
                    else -> Unit
                }
            }
            // JSON null values are dropped; if o() yields null, defaults is empty.
            val defaults = o(o, "default")
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
                ?.toMap().orEmpty()
            return ProvidersInfo(models, defaults)
        }
    }
}
