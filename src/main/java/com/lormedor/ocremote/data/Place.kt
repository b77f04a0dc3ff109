/*
 * Groups a key, display name, phone flag and server config.
 */
package com.lormedor.ocremote.data

data class Place(
    val key: String,
    val name: String,
    val phone: Boolean,
    val config: ServerConfig,
)
