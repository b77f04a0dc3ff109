package com.lormedor.ocremote.cloud

/** This device's own cloud record: its id and token. */
data class SelfDevice(val id: String, val token: String)
