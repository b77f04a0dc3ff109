package com.lormedor.ocremote.data

import java.net.Authenticator
import java.net.PasswordAuthentication

/** Supplies the proxy credentials when the proxy host or a proxy asks for them. */
class ProxyAuthenticator(private val config: ProxyConfig) : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication? {
        val target = requestingHost
        // Credentials go only to the configured proxy host, matched case-insensitively after
        // trimming, or to any proxy-type challenge; other servers get none.
        if (!target.equals(config.host.trim(), ignoreCase = true) && requestorType != Authenticator.RequestorType.PROXY) return null
        return PasswordAuthentication(config.username, config.password.toCharArray())
    }
}
