/*
 * Serves editor requests against designs kept on the phone: call dispatches on the method name,
 * takes the design id from argument 0 and passes the rest to DesignStore, wrapping each result as
 * JSON. Unknown methods throw IllegalArgumentException. Sharing exports a PNG, copies it into the
 * cache and opens the system share chooser on the main thread.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Intent
import androidx.core.content.FileProvider
import com.lormedor.ocremote.App
import com.lormedor.ocremote.design.DesignStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Design backend that keeps designs in the phone's own [DesignStore]. */
class PhoneDesigns : DesignBackend {
  override val canShare = true

  override suspend fun call(
    method: String,
    args: JsonArray,
  ): JsonElement {
    // Read before dispatch, so a missing or non-string id arrives as the empty string.
    val id = args.str(0)
    return when (method) {
      "peek" -> JsonPrimitive(DesignStore.rev(DesignStore.get(id)))
      "load" -> {
        val doc = DesignStore.get(id)
        buildJsonObject {
          put("doc", doc)
          put("assets", DesignStore.assetUrls(id, doc))
        }
      }
      "save" ->
        DesignStore.save(
          id,
          args[1] as JsonObject,
          (args.getOrNull(2) as? JsonPrimitive)?.longOrNull,
        )
      "asset" -> buildJsonObject { put("src", DesignStore.importForEditor(id, args.str(1))) }
      "export" -> {
        // Absent or non-object options become an empty object, which leaves format and scale null
        // for export.
        val o = args.getOrNull(1) as? JsonObject ?: JsonObject(emptyMap())
        val r =
          DesignStore.export(
            id,
            (o["format"] as? JsonPrimitive)?.contentOrNull,
            (o["scale"] as? JsonPrimitive)?.doubleOrNull,
            null,
          )
        buildJsonObject {
          // Gallery exports report a readable location and add the shared folder when r.shared is
          // set; other exports report their workspace path.
          put(
            "path",
            if (r.gallery) {
              "the gallery (Pictures/PocketCrew)" +
                if (r.shared != null) " and Shared files › Designs" else ""
            } else {
              r.workspacePath
            },
          )
        }
      }
      "share" -> {
        // Share always exports a PNG at scale 1.0.
        val r = DesignStore.export(id, "png", 1.0, null, false)
        withContext(Dispatchers.Main) {
          val ctx = App.instance
          // Copy into the cache "share" folder so the FileProvider can hand it out.
          val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
          // A millisecond timestamp gives each share its own file, and overwrite covers a name
          // clash within the same millisecond.
          val copy = File(dir, "design-${System.currentTimeMillis()}.png")
          r.file.copyTo(copy, overwrite = true)
          // The authority must match a FileProvider declared in the manifest.
          val uri =
            FileProvider.getUriForFile(
              ctx,
              "${ctx.packageName}.updates",
              copy,
            )
          val send =
            Intent(Intent.ACTION_SEND)
              .setType("image/png")
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          // NEW_TASK lets the chooser start from the app-level context.
          ctx.startActivity(
            Intent
              .createChooser(send, "Share")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
          )
        }
        // True means the chooser was launched, not that anything was sent.
        JsonPrimitive(true)
      }
      else -> throw IllegalArgumentException("Unknown request $method")
    }
  }
}

/** The string at [i] of a call's arguments; "" when it is missing or not a string. */
internal fun JsonArray.str(i: Int): String = (getOrNull(i) as? JsonPrimitive)?.contentOrNull.orEmpty()
