/*
 * Holds route patterns and builders for concrete routes; builders pass each argument through
 * Uri.encode so slashes or question marks cannot break the route.
 */
package com.lormedor.ocremote.ui

import android.net.Uri

object Routes {
    const val ACTIVITY = "activity"
    /**
     * The {dir} placeholder matches what agents(dir) fills in.
     */
    const val AGENTS = "agents?dir={dir}"
    const val CLOUD_HISTORY = "cloud"
    const val PROJECT = "project?dir={dir}"
    const val SHARED = "shared"

    fun files(dir: String): String = "files?dir=" + Uri.encode(dir)
    fun agents(dir: String): String = "agents?dir=" + Uri.encode(dir)

    fun project(dir: String) = "project?dir=" + Uri.encode(dir)

    fun session(id: String, dir: String) =
        "session/" + Uri.encode(id) + "?dir=" + Uri.encode(dir)

    fun diff(id: String, dir: String) =
        "diff/" + Uri.encode(id) + "?dir=" + Uri.encode(dir)
}
