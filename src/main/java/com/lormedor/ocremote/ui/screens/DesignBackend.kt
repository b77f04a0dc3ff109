package com.lormedor.ocremote.ui.screens

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * The calls the design editor makes of its host.
 *
 * @see ComputerDesigns
 */
interface DesignBackend {
    /**
     * Runs one named editor call whose arguments are positional JSON values.
     */
    suspend fun call(method: String, args: JsonArray): JsonElement
    val canShare: Boolean
}
