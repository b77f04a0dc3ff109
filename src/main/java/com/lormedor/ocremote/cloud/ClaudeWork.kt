package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ApiException
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.s
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reaching a Claude Code conversation that lives on a linked computer,
 * over plain HTTPS requests to that computer with its basic auth.
 */
object ClaudeWork {

    private val JSON = "application/json".toMediaType()

    /** One conversation as a PC lists it. */
    data class Item(
        val project: String,
        val id: String,
        val title: String,
        val dir: String,
        val folder: String,
        val branch: String,
        val updated: Long,
    )

    /** One conversation as read in full: its folder, counts and last turns. */
    data class Detail(
        val dir: String,
        val updated: Long,
        val turns: Int,
        val files: Int,
        val informed: Boolean,
        val tail: List<Turn>,
    )

    /** A client bound to ONE linked computer, using its URL and credential. */
    class On(val pc: LinkedComputer) {
        /** Longer read and write timeouts than the shared client. */
        private val http = App.instance.api.http.newBuilder()
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .build()

        private val root = pc.url.trimEnd('/').toHttpUrl()
        private val auth = Credentials.basic(pc.username, pc.key)

        private suspend fun call(
            method: String,
            path: String,
            q: Map<String, String> = emptyMap(),
            body: JsonObject? = null,
        ): JsonElement = withContext(Dispatchers.IO) {
            val u = root.newBuilder()
                .apply { path.trim('/').split('/').forEach { addPathSegment(it) } }
                .apply { q.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            val rb = okhttp3.Request.Builder()
                .url(u)
                .header("Authorization", auth)
                .header("Accept", "application/json")
            if (method == "GET") rb.get()
            else rb.post((body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON))
            http.newCall(rb.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val msg = runCatching {
                        (Json.parseToJsonElement(text) as JsonObject).s("message")
                    }.getOrNull()
                    val why = when {
                        // A computer without the link endpoints answers 405 or
                        // "A full path is needed" — tell the user to update it.
                        path.startsWith("/__link/claude") &&
                            (resp.code == 405 || msg == "A full path is needed") ->
                            "Update PocketCrew on ${pc.name} first " +
                                "(This computer → Check for updates, version 0.4.10 or newer)."
                        resp.code == 502 || resp.code == 504 ->
                            "${pc.name} is not answering. Is PocketCrew running on it?"
                        else -> msg ?: "${pc.name} answered ${resp.code}"
                    }
                    throw ApiException(resp.code, why)
                }
                if (text.isBlank()) JsonNull else runCatching { Json.parseToJsonElement(text) }.getOrDefault(JsonNull)
            }
        }

        /** Recent conversations on this PC; an answer without a list is an empty list. */
        suspend fun list(): List<Item> {
            val sessions = (call("GET", "/__link/claude/list") as? JsonObject)
                ?.a("sessions") ?: return emptyList()
            return sessions.mapNotNull { it as? JsonObject }.map {
                Item(
                    project = it.s("project") ?: "",
                    id = it.s("") ?: "",
                    title = it.s("title") ?: "Untitled session",
                    dir = it.s("dir") ?: "",
                    folder = it.s("folder") ?: "",
                    branch = it.s("branch") ?: "",
                    updated = it.l("updated") ?: 0L,
                )
            }.filter { it.project.isNotEmpty() && it.id.isNotEmpty() }
        }

        /** The conversation's details and its last turns. An unreadable answer throws. */
        suspend fun read(item: Item): Detail {
            val info = (call(
                "GET", "/__link/claude/read",
                mapOf("project" to item.project, "" to item.id),
            ) as? JsonObject)
                ?: throw ApiException(0, "${pc.name} sent an answer that could not be read")
            return Detail(
                dir = info.s("dir") ?: item.dir,
                updated = info.l("updated") ?: item.updated,
                turns = info.l("turns")?.toInt() ?: 0,
                files = info.l("files")?.toInt() ?: 0,
                informed = info.b("informed") ?: false,
                tail = info.a("messages")?.mapNotNull { it as? JsonObject }?.map {
                    Turn(user = it.s("role") == "user", text = it.s("text").orEmpty())
                }.orEmpty(),
            )
        }

        /**
         * Carry the conversation on: open a chat in [dir] on this PC, then link
         * the saved conversation into it. Returns the new chat id and [dir].
         */
        suspend fun carryOn(item: Item, dir: String, inform: Boolean): Pair<String, String> {
            val chat = (call(
                "POST", "/session", mapOf("directory" to dir),
                buildJsonObject {
                    put("title", item.title.take(80))
                },
            ) as? JsonObject)?.s("")
                ?: throw ApiException(0, "${pc.name} could not start a chat in that folder")
            call(
                "POST", "/__link/claude/link",
                body = buildJsonObject {
                    put("chatId", chat)
                    put("project", item.project)
                    put("", item.id)
                    put("inform", inform)
                },
            )
            return chat to dir
        }
    }

    /** One turn of a conversation. */
    data class Turn(val user: Boolean, val text: String)
}
