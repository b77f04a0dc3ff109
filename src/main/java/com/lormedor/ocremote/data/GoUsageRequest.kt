/*
 * Fetches a key's OpenCode Go usage from the usage endpoint, first sending it as a Bearer token
 * and retrying with an x-api-key header after a 401. Any non-success status becomes an
 * ApiException whose message depends on the status and on the server's error text. A success body
 * must be a JSON object, which parseGoUsage turns into GoUsage.
 */
package com.lormedor.ocremote.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches OpenCode Go usage for an API key straight from opencode.ai.
 */
suspend fun OpenCodeApi.goUsage(key: String): GoUsage = withContext(Dispatchers.IO) {
    fun call(auth: Pair<String, String>): Response =
        http.newCall(
            Request.Builder().url("https://opencode.ai/zen/go/v1/usage").header(auth.first, auth.second).header("Accept", "application/json").get().build(),
        ).execute()

    // Try Bearer first; fall back to x-api-key if the server rejects it.
    var resp = call("Authorization" to "Bearer $key")
    if (resp.code == 401) {
        // The rejected response is closed before the retry so that its connection is released.
        resp.close()
        resp = call("x-api-key" to key)
    }
    resp.use { r ->
        val body = r.body?.string().orEmpty()
        if (!r.isSuccessful) {
            val reason = runCatching {
                val obj = Json.parseToJsonElement(body) as JsonObject
                // The nested error.message is preferred, so {"error":{"message":"x"}} yields x; if
                // that is absent, the top-level message is used.
                obj.o("error")?.s("message") ?: obj.s("message")
            }.getOrNull()
            val message = when (r.code) {
                // This is also reached when the x-api-key retry gets a 401.
                401 -> "That Go API key wasn't accepted"
                403 -> reason ?: "This key has no OpenCode Go subscription"
                else -> "Usage request failed (HTTP ${r.code})" + (reason?.let { ": $it" } ?: "")
            }
            throw ApiException(r.code, message)
        }
        // A body that parses but is not an object, such as an array, is reported with code 0.
        val obj = Json.parseToJsonElement(body) as? JsonObject ?: throw ApiException(0, "Unexpected usage response")
        obj.parseGoUsage()
    }
}
