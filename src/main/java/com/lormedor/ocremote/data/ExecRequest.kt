/*
 * Runs a prepared OkHttp request on the IO dispatcher and turns its body into a JsonElement.
 * Successful replies go through readShrunk when maxString is positive; every other reply goes
 * through readLimited. Failed statuses and network exceptions all come out as ApiException, with
 * code 0 for transport errors.
 */
package com.lormedor.ocremote.data

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun OpenCodeApi.exec(client: OkHttpClient, req: Request, maxString: Int): JsonElement =
    withContext(Dispatchers.IO) {
        try {
            client.newCall(req).execute().use { resp ->
                // When a limit is given, successful bodies are read with long strings shrunk to it.
                val body =
                    if (maxString > 0 && resp.isSuccessful) {
                        readShrunk(resp, maxString)
                    } else {
                        readLimited(resp)
                    }
                // The error body is kept on the exception alongside the message that errorMessage
                // builds from the status and body.
                if (!resp.isSuccessful) throw ApiException(resp.code, errorMessage(resp.code, body), body)
                // A blank body becomes JsonNull, and text that is not JSON is kept as a string
                // primitive, so a reply of OK yields JsonPrimitive("OK").
                if (body.isBlank()) JsonNull else runCatching { Json.parseToJsonElement(body) }.getOrElse { JsonPrimitive(body) }
            }
        } catch (e: UnknownHostException) {
            throw ApiException(0, "Server not found — check the URL, your internet, or the proxy")
        } catch (e: SocketTimeoutException) {
            // The timeout message mentions the proxy only when the stored proxy config is usable.
            val viaProxy = store.proxy.value.usable
            throw ApiException(0, "Timed out reaching the server${if (viaProxy) " (via proxy)" else ""}")
        } catch (e: ConnectException) {
            throw ApiException(0, "Can't connect: ${e.message}")
        } catch (e: SSLException) {
            throw ApiException(0, "SSL error: ${e.message}")
        } catch (e: ApiException) {
            // The ApiException from the status check passes through unchanged.
            throw e
        } catch (e: IOException) {
            // Any other IO failure keeps its own message, or falls back to a generic one.
            throw ApiException(0, e.message ?: "Network error")
        }
    }
