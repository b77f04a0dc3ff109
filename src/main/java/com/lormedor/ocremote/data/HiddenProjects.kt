package com.lormedor.ocremote.data

import android.content.Context
import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.MutableStateFlow

/** Local "Hide project" record: per server+directory the chat count at hide time. */
object HiddenProjects {
    private val prefs get() = App.instance.getSharedPreferences("oc_hidden_projects", Context.MODE_PRIVATE)
    // All hidden projects → chat count at hide time.
    val all = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Non-Int entries are dropped. all stays empty until this runs.
     */
    fun load() { all.value = prefs.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap() }

    private fun server(): String = App.instance.store.config.value?.url ?: ""
    /**
     * Keys include the current server URL, so hides are per server.
     */
    private fun key(dir: String) = "${server()}|$dir"

    /**
     * Stays hidden until the chat count passes the count at hide time; hidden at 3, a fourth chat
     * shows it again.
     */
    fun hidden(dir: String, chats: Int, map: Map<String, Int> = all.value): Boolean {
        return (map[key(dir)] ?: return false) >= chats
    }

    fun hide(dir: String, chats: Int) {
        all.value = all.value + (key(dir) to chats)
        // apply() writes asynchronously; the flow already holds the new value.
        prefs.edit().putInt(key(dir), chats).apply()
    }
}
