package com.lormedor.ocremote.design

import com.lormedor.ocremote.App
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends one request to the agent on this phone and returns the reply body;
 *  a failed status becomes an error carrying the start of the reply. */
internal suspend fun scheduleToolsCall(
    path: String,
    dir: String,
    body: JsonElement?,
    method: String,
): String {
    val app = App.instance
    val rb = app.api.buildRequest(path, dir, config = ScheduleTools.localConfig())
    if (body != null) rb.method(method, body.toString().toRequestBody("application/json".toMediaType()))
    else rb.method(method, null)
    // The blocking call runs on the caller's thread, and `use` closes the response on both the
    // return and the throw.
    app.api.http.newCall(rb.build()).execute().use { r ->
        val t = r.body?.string() ?: ""
        // Throws IllegalStateException with at most 160 characters of the reply.
        if (!r.isSuccessful) error(
            "The agent on this phone said ${r.code}: ${t.take(160)}",
        )
        return t
    }
}
