package com.lormedor.ocremote.data

/** An API error carrying a status code and, for a server reply, its body. */
class ApiException(val code: Int, message: String, val body: String = "") : Exception(message)
