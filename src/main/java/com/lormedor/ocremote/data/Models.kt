/*
 * Reads loosely typed JSON payloads through null-tolerant key readers and builds app values on top
 * of them: whether a model takes image input, default and derived session titles, and usage
 * windows collected into GoUsage. Usage parsing finds its data under "usage", then "data.usage",
 * then the root object. It converts reset times to epoch milliseconds and rescales fractions to
 * percents. The path helpers compare, nest and join POSIX and Windows paths after normalising
 * separators, and they lowercase drive or UNC paths.
 */
package com.lormedor.ocremote.data

import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** JSON helper extensions for reading loosely-typed payloads. */
val emptyJson = JsonObject(emptyMap())

/**
 * Returns the primitive's text, so a number or boolean comes back as its string form; a missing
 * key, a non-primitive value or JSON null gives null.
 */
fun JsonObject.s(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * Prefers an exact long and falls back to truncating a double, so 3.9 reads as 3; text that parses
 * as neither gives null.
 */
fun JsonObject.l(k: String): Long? {
    val p = this[k] as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    p.longOrNull?.let { return it }
    return p.doubleOrNull?.toLong()
}

fun JsonObject.d(k: String): Double? {
    val p = this[k] as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    return p.doubleOrNull
}

fun JsonObject.b(k: String): Boolean? {
    val p = this[k] as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    return p.booleanOrNull
}

fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject

fun JsonObject.a(k: String): JsonArray? = this[k] as? JsonArray

// The same readers called as plain functions, s(obj, "k"); a null object reads as absent.
@JvmName("sOf") fun s(o: JsonObject?, k: String): String? = o?.s(k)
@JvmName("bOf") fun b(o: JsonObject?, k: String): Boolean? = o?.b(k)
@JvmName("oOf") fun o(o: JsonObject?, k: String): JsonObject? = o?.o(k)
@JvmName("aOf") fun a(o: JsonObject?, k: String): JsonArray? = o?.a(k)

/**
 * Keeps the contents of an array's primitives and skips nested objects, arrays and nulls; a single
 * primitive becomes a one-item list, and anything else gives an empty list.
 */
fun JsonElement?.strList(): List<String> = when (this) {
    is JsonArray -> mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    is JsonPrimitive -> listOfNotNull(contentOrNull)
    else -> emptyList()
}

/**
 * Shared by pretty() only.
 */
private val PrettyJson = Json { prettyPrint = true }

fun JsonElement.pretty(): String = PrettyJson.encodeToString(JsonElement.serializer(), this)

/**
 * True when the model advertises image input, using a capability hierarchy:
 * top-level `modalities.input` → `capabilities.input` object/array → `attachment`.
 */
fun modelSeesImages(m: JsonObject?): Boolean {
    if (m == null) return false
    // The first source present decides, even when it says no: a modalities.input array without
    // "image" returns false without checking capabilities or attachment.
    m.o("modalities")?.a("input")?.let { return it.strList().any { x -> x == "image" } }
    // A non-boolean image flag falls through to the next source.
    m.o("capabilities")?.o("input")?.b("image")?.let { return it }
    m.o("capabilities")?.a("input")?.let { return it.strList().any { x -> x == "image" } }
    // Only an explicit true counts; a missing or null attachment gives false.
    return m.b("attachment") == true
}

/** A session title is "default" when it hasn't been meaningfully renamed yet. */
fun isDefaultTitle(t: String): Boolean =
    t.isBlank() || t == "New session" || t.startsWith("New session - ") || t.startsWith("Child session - ")

/**
 * Derive a concise session title from the first non-blank line of the prompt
 * (strip conversational fillers, cut at a match after a short prefix, cap length).
 */
fun titleFromPrompt(prompt: String, max: Int = 48): String {
    // A blank or whitespace-only prompt gets the default title.
    val first = prompt.trim().lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        ?: return "New session"
    // The filler strip runs twice, so "ok, please fix it" loses "ok, " and then "please ", leaving
    // "fix it".
    var t = first
        .replace(Regex("^(please|pls|hey|hi|ok|okay|can you|could you|would you|i want you to|i need you to|i want to|help me)[\\s,]+", RegexOption.IGNORE_CASE), "")
        .replace(Regex("^(please|can you|could you)[\\s,]+", RegexOption.IGNORE_CASE), "")
        .replace("".toRegex(), " ")
        .trimEnd(*charArrayOf())
    // cut at the first match after a short prefix, if one exists
    Regex("").find(t)?.let { if (it.range.first >= 12) t = t.substring(0, it.range.first) }
    // An over-long title is cut back to its last space when that keeps more than half of max;
    // otherwise it is hard-cut at max. With max 48, a space at 30 keeps 30 chars, while a space at
    // 20 keeps all 48.
    if (t.length > max) {
        val cut = t.substring(0, max)
        val idx = cut.substringBeforeLast(' ')
        t = (if (idx.length > max / 2) idx else cut).trimEnd(*charArrayOf()) + ""
    }
    t = t.replaceFirstChar { it.uppercase() }
    // Falls back to the default when stripping left nothing.
    return t.ifBlank { "New session" }
}

// ── Usage ─────────────────────────────────────────────────────────────────

private fun parseInstant(el: JsonElement?): Long? {
    val p = el as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    // Values below 10^10 are taken as seconds, so 1700000000 becomes 1700000000000 ms; larger
    // values are already milliseconds.
    p.longOrNull?.let { return if (it < 10_000_000_000L) it * 1000 else it }
    p.doubleOrNull?.let { return if (it < 1e10) (it * 1000).toLong() else it.toLong() }
    // Strings must be ISO-8601 instants; anything unparseable gives null.
    return runCatching { Instant.parse(p.content).toEpochMilli() }.getOrNull()
}

fun JsonObject.parseGoUsage(): GoUsage {
    val u = o("usage")
        ?: o("data")?.o("usage")
        ?: this

    // Each entry is a key, a display label and field names tried in order; the first object found
    // wins, and a window with none present is dropped.
    val defs = listOf(
        Triple("rolling", "5-hour window", listOf("rolling", "fiveHour", "", "hourly")),
        Triple("weekly", "Weekly", listOf("weekly", "")),
        Triple("monthly", "Monthly", listOf("monthly", "month")),
    )
    var windows = defs.mapNotNull { (key, label, names) ->
        val o = names.firstNotNullOfOrNull { u.o(it) } ?: return@mapNotNull null
        // Without a percent field the value is used/limit*100, so used 30 and limit 120 give 25.0;
        // a missing or zero limit gives 0.0.
        val pct = o.d("percent") ?: o.d("percentage") ?: o.d("used_percent")
            ?: run {
                val used = o.d("used")
                val lim = o.d("limit")
                if (used != null && lim != null && lim > 0) used / lim * 100 else 0.0
            }
        val reset = parseInstant(o["resetsAt"] ?: o["resetAt"] ?: o["resets_at"] ?: o["reset"])
        UsageWindow(key, label, pct, reset)
    }
    // Normalise fraction (0–1) vs percent (0–100).
    if (windows.isNotEmpty() && windows.all { it.percent <= 1.0 } && windows.any { it.percent > 0.0 && it.percent < 1.0 }) {
        windows = windows.map { it.copy(percent = it.percent * 100) }
    }
    return GoUsage(windows)
}

// ── Path helpers ──────────────────────────────────────────────────────────

fun baseName(path: String): String =
    path.trimEnd(*charArrayOf()).substringAfterLast('/').substringAfterLast('\\').ifBlank {
        // A name that comes out empty, as with a trailing separator, falls back to the whole path,
        // or to "/" for a blank path.
        path.ifBlank { "/" }
    }

/**
 * Matches a drive prefix such as "C:" or a UNC "\\" prefix.
 */
fun isWinPath(p: String): Boolean =
    (p.length >= 2 && p[1] == ':' && p[0].isLetter()) || p.startsWith("\\\\")

fun isAbsPath(p: String): Boolean = p.startsWith("/") || isWinPath(p)

private fun normPath(p: String): String {
    var n = p.replace('\\', '/').trimEnd(*charArrayOf())
    // Windows detection uses the raw input, and only those paths are lowercased, so POSIX
    // comparisons stay case-sensitive.
    if (isWinPath(p)) n = n.lowercase(Locale.ROOT)
    return n
}

fun samePath(a: String?, b: String?): Boolean =
    a != null && b != null && normPath(a) == normPath(b)

/** Is [child] strictly inside [parent] (directory-boundary safe)? */
fun isUnder(child: String, parent: String): Boolean {
    val c = normPath(child)
    val p = normPath(parent)
    // The appended "/" keeps /a/bc from counting as under /a/b and means a path is never under
    // itself.
    return c.startsWith("$p/")
}

/**
 * Backslashes are used only for a Windows base that has no forward slash, and rel's slashes are
 * converted to match.
 */
fun joinPath(base: String, rel: String): String =
    if (isWinPath(base) && '/' !in base) base.trimEnd(*charArrayOf()) + "\\" + rel.trim(*charArrayOf()).replace('/', '\\')
    else base.trimEnd(*charArrayOf()) + "/" + rel.trim(*charArrayOf())

fun String.trimPath(): String {
    val t = trim()
    // The root "/" and a three-character drive root such as "C:\" are returned unchanged; a result
    // that trims to empty becomes "/".
    if (t == "/" || (t.length == 3 && isWinPath(t))) return t
    return t.trimEnd(*charArrayOf()).ifEmpty { "/" }
}
