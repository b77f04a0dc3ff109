/*
 * Calls the tool server over real HTTP on loopback at ToolServer.PORT, as the agent on the phone
 * does. post sends a raw body, by default with the local password as a Bearer token, and returns
 * the status code and body. rpc wraps a method in a JSON-RPC 2.0 envelope, requires status 200 and
 * returns the result object, and text() reads that result's first content entry. Each test calls
 * ToolServer.start() before making any request.
 */
package com.lormedor.ocremote

import android.content.Intent
import com.lormedor.ocremote.assist.ToolServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tool server on 127.0.0.1:4097 as the agent on the phone reaches it (MCP JSON-RPC over HTTP). */
@RunWith(RobolectricTestRunner::class)
class ToolServerTest {
    private val app get() = App.instance

    private fun post(path: String, body: String, auth: Boolean = true): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${ToolServer.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        if (auth) c.setRequestProperty("Authorization", "Bearer ${app.store.localPassword()}")
        c.outputStream.use { it.write(body.toByteArray()) }
        val code = c.responseCode
        // HttpURLConnection throws when the input stream is read on an error status, so codes of
        // 300 and up read the error stream instead. A missing stream yields an empty string.
        return code to (if (code < 300) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
    }

    private fun rpc(path: String, method: String, params: String = "{}"): JsonObject {
        // The request id is always 1, and params is pasted in unescaped, so callers must pass
        // valid JSON text.
        val (code, text) = post(path, """{"jsonrpc":"2.0","id":1,"method":"$method","params":$params}""")
        assertEquals(text, 200, code)
        return Json.parseToJsonElement(text).jsonObject["result"]!!.jsonObject
    }

    private fun JsonObject.text() = this["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content

    @Test
    fun shareToolHandsOverAFileInTheWorkspace() {
        ToolServer.start()
        // The path /root/report.txt resolves inside the rootfs folder. "the result" is 10 bytes,
        // which the reply reports as "10 B".
        File(app.local.rootfs, "root").mkdirs()
        File(app.local.rootfs, "root/report.txt").writeText("the result")
        // Without the Authorization header the request is refused with 401 before any JSON-RPC
        // handling.
        assertEquals(401, post("/share", """{"jsonrpc":"2.0","id":1,"method":"ping"}""", auth = false).first)
        assertEquals("share", rpc("/share", "initialize")["serverInfo"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        val r = rpc("/share", "tools/call", """{"name":"file","arguments":{"path":"/root/report.txt","caption":"Done"}}""")
        assertTrue(r.text(), r.text().startsWith("[file /root/report.txt]\nreport.txt · 10 B"))
        // This path climbs out of the workspace. The refusal comes back as a tool result with
        // isError set, not as an HTTP error, so rpc's 200 check still passes.
        val outside = rpc("/share", "tools/call", """{"name":"file","arguments":{"path":"/root/../../x"}}""")
        assertEquals("true", outside["isError"]!!.jsonPrimitive.content)
        // A notification (no id) gets 202 and no body.
        assertEquals(202, post("/share", """{"jsonrpc":"2.0","method":"notifications/initialized"}""").first)
    }

    @Test
    fun designAndMediaServersListTheirTools() {
        ToolServer.start()
        val names = rpc("/design", "tools/list")["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        // The list is compared in order, so reordering or adding a design tool fails this test.
        assertEquals(listOf("create", "view", "edit", "undo", "export", "list"), names)
        assertEquals(3, rpc("/media", "tools/list")["tools"]!!.jsonArray.size)
        assertTrue(rpc("/design", "initialize")["instructions"]!!.jsonPrimitive.content.contains("Ops"))
        // A new design stops at DesignStore's emptied id check (Regex("")): every name fails it.
        val made = rpc("/design", "tools/call", """{"name":"design_create","arguments":{"name":"Poster","preset":"square"}}""")
        assertEquals("true", made["isError"]!!.jsonPrimitive.content)
        assertTrue(made.text(), made.text().startsWith("No design"))
    }

    @Test
    fun openRouteOpensTheLinkOnThePhone() {
        ToolServer.start()
        // /open takes the bare link as its body, not a JSON-RPC envelope. It answers 200 after
        // starting an ACTION_VIEW activity for that link.
        assertEquals(200, post("/open", "https://example.org/login?code=1").first)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/login?code=1", started.dataString)
        // A path the server doesn't route gets 404.
        assertEquals(404, post("/nope", "{}").first)
    }
}
