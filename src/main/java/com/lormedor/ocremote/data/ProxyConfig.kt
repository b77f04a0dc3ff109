package com.lormedor.ocremote.data

/**
 * Network-level proxy settings.
 */
data class ProxyConfig(
    val enabled: Boolean = false,
    val type: String = "http", // "http" | "socks"
    val host: String = "",
    val port: Int = 0,
    val username: String = "",
    val password: String = "",
) {
    /** True when the proxy should actually be applied — enabled AND has a usable host/port. */
    val usable: Boolean get() = enabled && host.isNotBlank() && port in 1..65535

    /** A human label for the settings row, e.g. "HTTP 127.0.0.1:8080" or "Off". */
    val label: String get() = if (usable) "${if (type == "socks") "SOCKS5" else "HTTP"} $host:$port" else "Off"
}
