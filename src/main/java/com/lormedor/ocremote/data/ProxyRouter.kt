/*
 * Sends every request through the given proxy, except loopback hosts, which connect directly.
 */
package com.lormedor.ocremote.data

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Routes traffic through the given proxy, bypassing it for localhost.
 */
class ProxyRouter(private val proxy: Proxy) : ProxySelector() {
    override fun select(uri: URI?): List<Proxy> {
        val host = uri?.host
        // URI.getHost keeps the brackets on IPv6 literals, so the loopback address matches as
        // [::1].
        val local = host == "127.0.0.1" || host == "localhost" || host == "[::1]"
        return listOf(if (local) Proxy.NO_PROXY else proxy)
    }

    /**
     * Failed connections are ignored.
     */
    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
}
