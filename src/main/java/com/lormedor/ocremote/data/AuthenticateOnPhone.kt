package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Runs an agent sign-in job from the phone by posting to `/mcp/{name}/auth/authenticate`
 * and records the resulting status and error on [job]. The job is always marked done.
 */
internal suspend fun authenticateOnPhone(name: String, job: Connectors.Job) {
    try {
        val app = App.instance
        val req = app.api.buildRequest("/mcp/$name/auth/authenticate", null)
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        // A long read budget: this call blocks until the user signs in.
        val client = app.api.http.newBuilder()
            .readTimeout(330, TimeUnit.SECONDS)
            .callTimeout(340, TimeUnit.SECONDS)
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // A body that is not JSON, or not an object, gives null, so the fallbacks below apply.
            val body = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (res.isSuccessful) {
                job.status = body?.let { s(it, "status") } ?: "unknown"
                job.error = body?.let { s(it, "error") }
            } else {
                job.status = "failed"
                // Prefer data.message, then message, then error, then the start of the raw body.
                val msg = ((body?.get("data") as? JsonObject)?.let { s(it, "message") })
                    ?: body?.let { s(it, "message") }
                    ?: body?.let { s(it, "error") }
                    ?: text.take(300)
                // An empty body leaves msg blank, so a 502 becomes "The agent said 502".
                job.error = msg.ifBlank { "The agent said ${res.code}" }
            }
        }
    } catch (e: Exception) {
        job.status = "failed"
        // Read and call timeouts surface as InterruptedIOException and are reported as not
        // finished in time.
        job.error = when (e) {
            is InterruptedIOException -> "The sign-in was not finished in time."
            else -> e.message ?: e.javaClass.simpleName
        }
    } finally {
        // Set in finally so waiters see the job end after success, error or timeout.
        job.done = true
    }
}
