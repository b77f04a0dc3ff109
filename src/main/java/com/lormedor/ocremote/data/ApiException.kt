package com.lormedor.ocremote.data

/** An API error carrying a status code. */
class ApiException(val code: Int, message: String) : Exception(message)
