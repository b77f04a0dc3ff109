/*
 * Turns each named call from the design editor into an HTTP request to a linked computer. call
 * switches to the IO dispatcher and maps the method and its positional args to an operation name,
 * a query map and an optional JSON body. request then picks the target computer through
 * computer(), builds the request with that computer's sync config, and parses the reply as JSON.
 * The chosen computer is stored in linked, so every later call goes to the same one. Sharing is
 * reported as unavailable.
 */
package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.ProjectSync
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Design backend that sends every call to a linked computer over the tunnel.
 */
class ComputerDesigns : DesignBackend {

    override val canShare = false

    /**
     * Set by the first successful computer() call and never cleared in this class, so later
     * changes to the paired or online computers are not picked up.
     */
    private var linked: LinkedComputer? = null

    /** The shared client with two-minute read and write timeouts. */
    private val http by lazy {
        // newBuilder keeps the shared client's settings and changes only these two timeouts.
        App.instance.api.http.newBuilder().readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS).build()
    }

    /** The active computer if it is linked, else the first online one, else the first linked one.
     *  The choice is cached after the first call. */
    suspend fun computer(): LinkedComputer {
        linked?.let { return it }
        val all = App.instance.cloud.computers()
        val paired = App.instance.store.computer.value?.id
        val computer = all.firstOrNull { it.id == paired }
            ?: all.firstOrNull { it.online }
            ?: all.firstOrNull()
            ?: throw ApiException(0, "This phone is not linked to a computer.")
        return computer.also { linked = it }
    }

    /** Sends one design operation to the computer and returns its JSON reply. */
    suspend fun request(op: String, query: Map<String, String>, body: JsonElement?): JsonElement {
        val api = App.instance.api
        val computer = computer()
        val path = "/__link/design/$op"

        val config = ProjectSync.configOf(computer)
        // A null body makes a GET; any other body is posted as its JSON text with the
        // application/json type.
        val request = api.buildRequest(path, null, query = query, config = config)
            .let { builder ->
                if (body == null) builder.get()
                else builder.post(body.toString().toRequestBody("application/json".toMediaType()))
            }.build()

        // execute blocks the thread, which is why call runs on Dispatchers.IO; use closes the
        // response afterwards.
        return http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The error body may not be JSON or may have no message field, and runCatching
                // turns any such failure into null.
                val message = runCatching {
                    Json.parseToJsonElement(text).jsonObject["message"]?.jsonPrimitive?.content
                }.getOrNull()
                // A 400 or 404 is reported as an outdated computer, and any message the computer
                // sent is dropped.
                if (response.code == 404 || response.code == 400)
                    throw ApiException(
                        response.code,
                        "Update PocketCrew on the computer (This computer → Check for updates, 0.4.21 or newer)."
                    )
                // A 500 with no readable message gives "The computer said 500".
                throw ApiException(response.code, message ?: "The computer said ${response.code}")
            }
            Json.parseToJsonElement(text)
        }
    }

    override suspend fun call(method: String, args: JsonArray): JsonElement =
        withContext(Dispatchers.IO) {
            // Position 0 holds the design id for every method.
            val id = args.str(0)
            // peek keeps only the reply's rev field, or JsonNull if it is absent, and fails if the
            // reply is not an object. export always posts, with an empty object when args has no
            // second element. An unknown method throws.
            when (method) {
                "load" -> request("get", mapOf("id" to id), null)
                "save" -> {
                    // For save, args[1] is the body, and a non-null string at args[2] is sent as
                    // base. A missing element or JSON null leaves base out.
                    val query = mutableMapOf("id" to id)
                    (args.getOrNull(2) as? JsonPrimitive)?.contentOrNull?.let { query["base"] = it }
                    request("save", query, args[1])
                }
                "peek" -> (request("peek", mapOf("id" to id), null) as JsonObject)["rev"] ?: JsonNull
                "export" -> request("export", mapOf("id" to id), args.getOrNull(1) ?: JsonObject(emptyMap()))
                "asset" -> request("asset", mapOf("id" to id), buildJsonObject { put("src", args.str(1)) })
                else -> throw IllegalArgumentException("Unknown request $method")
            }
        }
}
