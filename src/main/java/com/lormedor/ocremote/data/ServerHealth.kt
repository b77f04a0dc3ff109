/*
 * Carries a server's version string, or null if none was given.
 */
package com.lormedor.ocremote.data

data class ServerHealth(val version: String?)
