package com.lormedor.ocremote.cloud

/**
 * Optional cloud backend. The feature counts as enabled only when [BASE_URL]
 * is an http(s) URL.
 */
object CloudConfig {
    const val BASE_URL: String = "https://opencode-remote.example"

    /**
     * Only the scheme is checked; any other prefix turns cloud features off.
     */
    val enabled: Boolean get() = BASE_URL.startsWith("https://") || BASE_URL.startsWith("http://")
}
