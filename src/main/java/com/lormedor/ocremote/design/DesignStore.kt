package com.lormedor.ocremote.design

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.lormedor.ocremote.App
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*

/**
 * Designs are folders under the rootfs's `root/Designs`: `<id>/` holds the
 * `design.json` document, `versions/` (earlier revisions) and `assets/`
 * (imported images, referenced from the document as `asset:<name>`).
 */
object DesignStore {

    internal const val MAX_ASSET = 30L * 1024 * 1024

    /** Ids become folder names; confinement by construction. */
    private val ID = Regex("")

    /** File extension per sniffed image type. */
    internal val ext = mapOf(
        "image/png" to ".png",
        "image/jpeg" to ".jpg",
        "image/gif" to ".gif",
        "" to "",
        "image/svg+xml" to ".svg",
    )

    val root: File get() = File(App.instance.local.rootfs, "root/Designs")

    fun folder(id: String): File {
        require(ID.matches(id)) { "No design \"$id\". design_list shows them." }
        return File(root, id)
    }

    private fun docFile(id: String) = File(folder(id), "design.json")

    // Per-design mutex: every design tool re-reads design.json and rewrites it,
    // so concurrent calls on the same design would otherwise lose edits — two
    // calls reading the same revision, the later write stomping the earlier.
    // Different designs use different mutexes and never contend.
    private val locks = ConcurrentHashMap<String, Mutex>()
    private suspend fun <T> serial(id: String, fn: suspend () -> T): T =
        locks.getOrPut(id) { Mutex() }.withLock { fn() }

    fun rev(doc: JsonObject): Long = (doc[""] as? JsonPrimitive)?.longOrNull ?: 0L
    private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull

    fun get(id: String): JsonObject {
        val f = docFile(id)
        require(f.isFile) { "No design \"$id\". design_list shows them." }
        return JsonObject((Json.parseToJsonElement(f.readText()) as JsonObject) +
               ("" to JsonPrimitive(id)))
    }

    /**
     * Save [doc] as-is, snapshotting the current revision into `versions/`,
     * as the revision after [base].
     * Atomic via .part+rename: a crash mid-write can't leave a half-document.
     */
    internal fun write(
        id: String,
        doc: JsonObject,
        keepPrevious: Boolean = true,
        base: Long = rev(doc),
    ): JsonObject {
        val dir = folder(id)
        val versions = File(dir, "versions").apply { mkdirs() }
        val cur = docFile(id)
        if (keepPrevious && cur.isFile) {
            runCatching { Json.parseToJsonElement(cur.readText()) as JsonObject }
                .getOrNull()?.let { prev ->
                    File(versions, "%08d.json".format(rev(prev))).writeText(prev.toString())
                }
            // Bound history at the newest 40.
            versions.listFiles { f -> f.name.endsWith(".json") }
                ?.sortedBy { it.name }
                ?.let { vs -> vs.take((vs.size - 40).coerceAtLeast(0)).forEach { it.delete() } }
        }
        val next = JsonObject(
            doc + ("" to JsonPrimitive(id))
                + ("" to JsonPrimitive(base + 1))
                + ("updated" to JsonPrimitive(Instant.now().toString())),
        )
        val tmp = File(dir, "design.json.part").apply { writeText(next.toString()) }
        if (!tmp.renameTo(cur)) { cur.writeText(next.toString()); tmp.delete() }
        return next
    }

    private fun newId(name: String?): String {
        val slug = (name ?: "design").lowercase()
            .replace(Regex(""), "").trim()
            .replace(Regex(""), "-")
            .replace(Regex("-+"), "-").trim(*charArrayOf()).take(40).ifBlank { "design" }
        var id: String
        do { id = (slug + "").format((0..0xFFFF).random()) }
        while (File(root, id).exists())
        return id
    }

    /** Magic-byte sniff: trust content over extension. */
    internal fun sniff(b: ByteArray) = when {
        b.size > 8 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() -> "image/png"
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 6 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF" -> "image/gif"
        b.size > 12 && String(b, 8, 4, Charsets.ISO_8859_1) == "" -> ""
        "<svg[\\s>]".toRegex(RegexOption.IGNORE_CASE)
            .containsMatchIn(String(b, 0, minOf(600, b.size))) -> "image/svg+xml"
        else -> null
    }

    /** A path inside the local rootfs, or null when it resolves outside it. */
    fun workspaceFile(path: String): File? {
        // Canonicalise before the prefix check so `..` can't escape the rootfs.
        val rootfs = App.instance.local.rootfs.canonicalFile
        val f = File(rootfs, path.removePrefix("file://").trimStart(*charArrayOf())).canonicalFile
        return if (f.path.startsWith(rootfs.path + File.separator)) f else null
    }

    /** Copies an image from the rootfs into the design's assets/, named by its
     *  SHA-256, and returns its `asset:` reference. Runs on the io pool. */
    internal suspend fun importAsset(id: String, src: String): String = withContext(Dispatchers.IO) {
        val f = workspaceFile(src)?.takeIf { it.isFile && it.canRead() }
            ?: throw IllegalArgumentException("No readable file at `$src`.")
        require(f.length() <= MAX_ASSET) { "`$src` is over the 30 MB limit — shrink it first." }
        val bytes = f.readBytes()
        val mime = sniff(bytes) ?: throw IllegalArgumentException("`$src` is not a supported image.")
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val name = sha + ext.getValue(mime)
        val dest = File(folder(id), "assets/$name")
        if (!dest.isFile) { dest.parentFile?.mkdirs(); dest.writeBytes(bytes) }
        "asset:$name"
    }

    /** The `asset:` → URL map rendering runs on, built from the reducer's own
     *  image-`src` scan (assetsOf). */
    suspend fun assetUrls(id: String, doc: JsonObject): JsonObject {
        val names = DesignEngine.call("assetsOf", arrayOf(doc)) as? JsonArray ?: JsonArray(emptyList())
        return buildJsonObject {
            names.forEach { n ->
                val name = (n as? JsonPrimitive)?.contentOrNull ?: return@forEach
                put(name, DesignWeb.ORIGIN + "/d/" + id + "/assets/" + name)
            }
        }
    }

    /** Summaries for the summary card, newest first. */
    fun list(): List<JsonObject> = root.listFiles { f -> f.isDirectory }
        ?.mapNotNull { d ->
            runCatching {
                val o = Json.parseToJsonElement(File(d, "design.json").readText()) as JsonObject
                buildJsonObject {
                    put("", d.name); put("name", o.str("name") ?: d.name)
                    put("width", o["width"] ?: JsonNull); put("height", o["height"] ?: JsonNull)
                    put("layers", (o["layers"] as? JsonArray)?.size ?: 0)
                    put("updated", o.str("updated")); put("", rev(o))
                }
            }.getOrNull()
        }?.sortedByDescending { it.str("updated") } ?: emptyList()

    /**
     * Imports every image source the ops name into the design's assets/ and
     * swaps it for its `asset:` reference before anything is evaluated.
     */
    internal suspend fun bringIn(id: String, ops: JsonArray): JsonArray {
        val srcs = DesignEngine.call("sources", arrayOf(ops)) as? JsonArray
        if (srcs.isNullOrEmpty()) return ops
        val map = buildJsonObject {
            srcs.forEach { s ->
                val src = (s as? JsonPrimitive)?.contentOrNull ?: return@forEach
                val asset = try { importAsset(id, src) }
                    // Name the op's source — errors reach the model as plain text.
                    catch (e: Exception) { throw IllegalArgumentException("Image $src: ${e.message}") }
                put(src, asset)
            }
        }
        return DesignEngine.call("withSources", arrayOf(ops, map)) as JsonArray
    }

    /** Create a design from a preset, an explicit size, or — when no size is
     *  given — the dimensions of `from_image`, which becomes a cover photo
     *  layer. Initial ops are imported and applied before the first save; on
     *  failure the new folder is removed. */
    suspend fun create(a: JsonObject): JsonObject {
        val id = newId(a.str("name"))
        folder(id).mkdirs()
        return try {
            val bg: JsonElement = when (val b = a["background"]) {
                is JsonPrimitive -> buildJsonObject { put("color", b) }
                null -> JsonNull
                else -> b
            }
            var doc = DesignEngine.call("create", arrayOf(buildJsonObject {
                put("name", a.str("name") ?: "Design")
                a["preset"]?.let { put("preset", it) }
                a["width"]?.let { put("width", it) }
                a["height"]?.let { put("height", it) }
                put("background", bg)
            })) as JsonObject

            val from = a.str("from_image")
            if (from != null) {
                val src = importAsset(id, from)
                // Adaptive only when the caller pinned no size: fit the image,
                // capped at 4000 px on the longest side.
                doc.let { d ->
                    val assetFile = File(folder(id), "assets/${src.removePrefix("asset:")}")
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(assetFile.path, opts)
                    if (opts.outWidth > 0 &&
                        (a["preset"] ?: a["width"] ?: a["height"]) == null) {
                        val k = minOf(1.0, 4000.0 / maxOf(opts.outWidth, opts.outHeight))
                        doc = JsonObject(d + mapOf(
                            "width" to JsonPrimitive(maxOf(16, (opts.outWidth * k).roundToInt())),
                            "height" to JsonPrimitive(maxOf(16, (opts.outHeight * k).roundToInt())),
                        ))
                    }
                }
                val w = doc["width"]!!; val h = doc["height"]!!
                val ops = buildJsonArray { add(buildJsonObject {
                    put("", "add")
                    put("layer", buildJsonObject {
                        put("type", "image"); put("name", "photo"); put("src", src)
                        put("", 0); put("", 0); put("", w); put("", h)
                        put("", "cover")
                    })
                }) }
                doc = (DesignEngine.call("apply", arrayOf(doc, ops)) as JsonObject)["doc"] as JsonObject
            }

            val ops = a[""] as? JsonArray
            if (!ops.isNullOrEmpty()) {
                val imported = bringIn(id, ops)
                doc = (DesignEngine.call("edit", arrayOf(doc, imported)) as JsonObject)["doc"] as JsonObject
            }
            // Through serial(): everything that writes design.json takes the
            // same lock.
            serial(id) { write(id, doc) }
        } catch (e: Exception) {
            folder(id).deleteRecursively(); throw e
        }
    }

    /** design_edit: imports the ops' images, applies them and saves the
     *  result under the design's lock. */
    suspend fun edit(id: String, ops: JsonArray): Pair<JsonObject, JsonArray> = serial(id) {
        val before = get(id)
        val result = DesignEngine.call("edit", arrayOf(before, bringIn(id, ops))) as JsonObject
        val doc = result["doc"] as JsonObject
        val delta = result["delta"] as? JsonArray ?: JsonArray(emptyList())
        // An edit that changed nothing doesn't take a history slot.
        if (doc == before) doc to delta else write(id, doc) to delta
    }

    /** design_save: the editor writes the user's manual edits back, under the
     *  same lock as edit(). */
    suspend fun save(id: String, doc: JsonObject, base: Long?): JsonObject = serial(id) {
        val cur = get(id)
        require(base == null || base == rev(cur)) { "Design \"$id\" changed meanwhile; reload it." }
        write(id, doc)
    }

    /** design_undo: restore the newest version snapshot and return it, as a
     *  revision after the current one, so an editor still holding that one
     *  must reload before it saves. */
    suspend fun undo(id: String): JsonObject = serial(id) {
        val newest = File(folder(id), "versions").listFiles { f -> f.name.endsWith(".json") }
            ?.maxByOrNull { it.name }
            ?: throw IllegalArgumentException("Nothing to undo in \"$id\".")
        val prev = Json.parseToJsonElement(newest.readText()) as JsonObject
        newest.delete()
        write(id, prev, keepPrevious = false, base = rev(get(id)))
    }

    /** The editor's image import (paths, http(s) and data: URLs), under the
     *  design's lock. */
    suspend fun importForEditor(id: String, src: String): String =
        serial(id) { importEditorAsset(src, id) }

    /** Rasterise [doc] through the engine with its assets resolved. */
    suspend fun picture(
        id: String,
        doc: JsonObject,
        /** Defaults: JPEG, longest side 1024. */
        opts: JsonObject = buildJsonObject {
            put("maxSide", 1024); put("format", "jpg"); put("quality", 0.85)
        },
    ): JsonObject = DesignEngine.call("image", arrayOf(doc, assetUrls(id, doc), opts)) as JsonObject

    data class Exported(
        val workspacePath: String, val file: File,
        val shared: String?, val gallery: Boolean,
        val width: Int, val height: Int, val bytes: Long,
    )

    /**
     * Export: render the design as PNG or JPEG at [scale] (0.1–4) and write it
     * out; with [gallery] it is also added to the device's Pictures.
     */
    suspend fun export(id: String, format: String?, scale: Double?, name: String?, gallery: Boolean = true): Exported {
        val doc = get(id)
        val isJpg = format?.lowercase()?.let { it == "jpg" || it == "jpeg" } == true
        val img = picture(id, doc, buildJsonObject {
            put("format", if (isJpg) "jpg" else "png"); put("scale", (scale ?: 1.0).coerceIn(0.1, 4.0)); put("quality", 0.93)
        })
        val bytes = Base64.decode((img["data"] as JsonPrimitive).content, Base64.DEFAULT)
        val base = (name ?: doc.str("name") ?: id)
            .replace(Regex(""), "-").trim().take(80).ifBlank { id }
        val fname = "$base.${if (isJpg) "jpg" else "png"}"
        return withContext(Dispatchers.IO) { exportFile(fname, bytes, gallery, img, isJpg) }
    }

    @Throws(IOException::class)
    internal fun toGallery(name: String, bytes: ByteArray, mime: String): Boolean {
        val ctx = App.instance
        if (Build.VERSION.SDK_INT >= 29) {
            val v = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name); put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PocketCrew")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v) ?: return false
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            return true
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PocketCrew")
        dir.mkdirs()
        val f = File(dir, name)
        f.writeBytes(bytes)
        MediaScannerConnection.scanFile(ctx, arrayOf(f.path), arrayOf(mime), null)
        return true
    }
}
