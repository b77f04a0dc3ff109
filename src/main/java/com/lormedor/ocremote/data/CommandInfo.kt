/*
 * Builds a command entry from a JSON object.
 */
package com.lormedor.ocremote.data

import kotlinx.serialization.json.JsonObject

data class CommandInfo(val name: String, val description: String?) {
  companion object {
    /**
     * A missing name becomes empty; a missing description stays null.
     */
    fun parse(o: JsonObject) = CommandInfo(o.s("name").orEmpty(), o.s("description"))
  }
}
