package com.lormedor.ocremote.ui.components

import com.lormedor.ocremote.ui.screens.ago

/** Age of an epoch-ms time as ProjectSyncScreen's [ago] words it; "" when unknown (0 or less). */
fun relTime(ms: Long): String = if (ms <= 0) "" else ago(ms)

/** [path] with the [home] folder shown as "~"; "" for a null path. */
fun prettyPath(path: String?, home: String?): String {
    if (path == null) return ""
    val h = home?.trimEnd('/')
    return when {
        h.isNullOrEmpty() -> path
        path == h -> "~"
        path.startsWith("$h/") -> "~" + path.substring(h.length)
        else -> path
    }
}

@JvmName("prettyPathOf")
fun String.prettyPath(home: String?): String = prettyPath(this, home)

/** A duration as "850 ms", "12s", "3m 05s" or "1h 02m". */
fun durationText(ms: Long): String {
    val s = ms / 1000
    return when {
        ms < 1000 -> "$ms ms"
        s < 60 -> "${s}s"
        s < 3600 -> "%dm %02ds".format(s / 60, s % 60)
        else -> "%dh %02dm".format(s / 3600, s % 3600 / 60)
    }
}
