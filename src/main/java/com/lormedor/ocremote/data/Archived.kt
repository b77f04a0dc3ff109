/*
 * Holds archived ids in a state flow, restored from private shared preferences by load and written
 * back on each toggle.
 */
package com.lormedor.ocremote.data

import android.content.Context
import android.content.SharedPreferences

import com.lormedor.ocremote.App

import kotlinx.coroutines.flow.MutableStateFlow

// Locally persisted set of archived ids.
object Archived {
  val ids = MutableStateFlow<Set<String>>(emptySet())
  private val prefs: SharedPreferences
    get() = App.instance.getSharedPreferences("oc_archived", Context.MODE_PRIVATE)

  fun load() {
    ids.value = prefs.getStringSet("ids", emptySet())?.toSet() ?: emptySet()
  }

  fun isArchived(id: String): Boolean = ids.value.contains(id)

  fun toggle(id: String) {
    // Builds a new set instead of changing the old one, so the flow sees a changed value.
    val next = if (ids.value.contains(id)) ids.value - id else ids.value + id
    ids.value = next
    prefs.edit().putStringSet("ids", next).apply()
  }
}
