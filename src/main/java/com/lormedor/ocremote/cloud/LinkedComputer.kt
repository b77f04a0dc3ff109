/*
 * Holds one computer's identity, platform, online flag, URL, username and key as immutable values;
 * lastSeenAt may be null.
 */
package com.lormedor.ocremote.cloud

data class LinkedComputer(
    val id: String,
    val name: String,
    val platform: String,
    val online: Boolean,
    val lastSeenAt: String?,
    val url: String,
    val username: String,
    val key: String,
)
