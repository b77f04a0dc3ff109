package com.lormedor.ocremote.cloud

/**
 * Optional cloud backend. The feature counts as enabled only when [BASE_URL]
 * is an http(s) URL.
 */
object CloudConfig {
    /** The system property `ocremote.cloud.url` points the cloud at another http(s) address (e.g. a stand-in on this
     *  machine); any other value is ignored, so the setting never turns the cloud (sign-in, the trial) off. */
    val BASE_URL: String get() = System.getProperty("ocremote.cloud.url")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        ?: "https://opencode-remote.example"

    /** The relay's address, pointed elsewhere the same way by `ocremote.relay.url`. */
    val RELAY_URL: String get() = System.getProperty("ocremote.relay.url") ?: "https://relay.example"

    /**
     * Only the scheme is checked; any other prefix turns cloud features off.
     */
    val enabled: Boolean get() = BASE_URL.startsWith("https://") || BASE_URL.startsWith("http://")
}
