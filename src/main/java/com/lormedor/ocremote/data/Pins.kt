/*
 * Keeps the set of pinned session ids in a state flow, loaded from private shared preferences and
 * written back on each toggle.
 */
package com.lormedor.ocremote.data

import android.content.Context
import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.MutableStateFlow

/** 钉住/收藏的会话（按会话 id）。 */
object Pins {
    val ids = MutableStateFlow<Set<String>>(emptySet())

    private val prefs get() = App.instance.getSharedPreferences("oc_pins", Context.MODE_PRIVATE)

    fun load() {
        // Copies the stored set, since the set returned by preferences must not be modified.
        ids.value = prefs.getStringSet("ids", emptySet())?.toSet() ?: emptySet()
    }

    fun isPinned(id: String) = id in ids.value

    fun toggle(id: String) {
        ids.value = if (id in ids.value) ids.value - id else ids.value + id
        prefs.edit().putStringSet("ids", ids.value).apply()
    }
}
