/*
 * Holds a server URL together with its login credentials.
 */
package com.lormedor.ocremote.data

data class ServerConfig(val url: String, val username: String, val password: String) {
    val host: String get() = url.substringAfter("://").substringBefore('/')
}
