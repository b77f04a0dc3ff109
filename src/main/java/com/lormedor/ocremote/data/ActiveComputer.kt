package com.lormedor.ocremote.data

/** Identifies the computer currently being controlled. */
data class ActiveComputer(val id: String, val name: String, val url: String)
