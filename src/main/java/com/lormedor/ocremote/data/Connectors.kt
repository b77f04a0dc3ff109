package com.lormedor.ocremote.data

import android.content.Intent
import android.net.Uri
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.ConnectorSync
import com.lormedor.ocremote.local.LocalRuntime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * MCP connectors. With a computer they are saved and signed in through its
 * `/__link/connectors` endpoint; without one, on the phone's local runtime.
 */
object Connectors {

    /** A well-known connector offered in the catalog. */
    data class Known(
        val id: String,
        val name: String,
        val url: String,
        val about: String,
        /** The user has to type an OAuth client ID. */
        val needsClient: Boolean = false,
        /** OAuth scope the provider requires, separated by spaces. */
        val scope: String? = null,
        /** Where to read how to set the connector up. */
        val help: String? = null,
        /** Whether the service is signed in as our own client. */
        val ownClient: Boolean = false,
    )

    val CATALOG = listOf(
        Known("canva", "Canva",
            "https://mcp.canva.com/mcp", "Make, edit and export designs in your Canva"),
        Known("cloudflare", "Cloudflare",
            "https://mcp.cloudflare.com/mcp", "Workers, D1, KV, R2, DNS — the whole Cloudflare API"),
        Known("elevenlabs", "ElevenLabs",
            "https://api.elevenlabs.io/v1/mcp", "Voices, speech, music and voice agents", ownClient = true),
        Known("meta", "Meta (Social Technologies)",
            "https://mcp.facebook.com/devtools", "Your Meta developer apps, webhooks, API health (beta)"),
        Known("adwhispr", "AdWhispr Ads",
            "https://adwhispr.com/api/mcp", "Competitor ads research and ad campaigns"),
        Known("gmail", "Gmail",
            "https://gmailmcp.googleapis.com/mcp/v1", "Search, read and draft email",
            needsClient = true,
            scope = "https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.compose https://www.googleapis.com/auth/gmail.modify",
            help = "https://developers.google.com/workspace/gmail/api/guides/configure-mcp-server"),
    )

    /** Connector names that are kept for the app itself. */
    val RESERVED = setOf("phone", "memory", "pc", "computer", "motion", "design", "share", "media", "schedule")

    /** A sign-in refused because the service offers no dynamic client registration. */
    private val NO_DCR = Regex("dynamic client registration|dynamic registration is not available", RegexOption.IGNORE_CASE)

    /** Status and error for every server connector. */
    suspend fun status(): Map<String, Pair<String, String?>> {
        // A reply that is not an object gives an empty map; entries that are not objects are
        // skipped and a missing status reads "unknown".
        val r = App.instance.api.get("/mcp") as? JsonObject ?: return emptyMap()
        return r.mapNotNull { (name, v) ->
            val o = v as? JsonObject ?: return@mapNotNull null
            name to ((s(o, "status") ?: "unknown") to s(o, "error"))
        }.toMap()
    }

    private suspend fun keep(name: String, config: JsonObject?) {
        val app = App.instance
        if (onPhone()) {
            // On the phone the local runtime's config is edited directly.
            if (config != null) app.local.applyMcp(name, config)
            else app.local.removeMcp(name)
            // Canva's enabled flag in the store follows whether its config is saved or removed.
            if (name == "canva") app.store.canvaEnabled = config != null
            return
        }
        try {
            app.api.post(
                "/__link/connectors",
                null,
                buildJsonObject {
                    put("op", if (config != null) "save" else "remove")
                    put("name", name)
                    if (config != null) put("entry", config)
                },
            )
        } catch (e: ApiException) {
            // These codes from /__link/connectors are taken to mean the computer lacks the
            // endpoint; any other code is rethrown unchanged.
            if (e.code == 404 || e.code == 405 || e.code == 400)
                throw ApiException(e.code,
                    "Update PocketCrew on the computer first (This computer → Check for updates, 0.4.17 or newer).")
            throw e
        }
    }

    /** The config to save for a connector. */
    fun entry(url: String, clientId: String? = null, clientSecret: String? = null, scope: String? = null): JsonObject =
        buildJsonObject {
            // Example: entry(u, " id ", "", "s") gives type, url, enabled and oauth {clientId:
            // "id", scope: "s"}. A secret or scope without a non-blank client ID is dropped; the
            // scope is not trimmed.
            put("type", "remote"); put("url", url); put("enabled", true)
            if (!clientId.isNullOrBlank()) putJsonObject("oauth") {
                put("clientId", clientId.trim())
                if (!clientSecret.isNullOrBlank()) put("clientSecret", clientSecret.trim())
                if (!scope.isNullOrBlank()) put("scope", scope)
            }
        }

    /** The cause of each connector's last failure, for the UI to show. */
    val reasons = ConcurrentHashMap<String, String>()

    /** True when no computer is picked and the server is the phone's local runtime. */
    fun onPhone(): Boolean =
        App.instance.store.computer.value == null &&
            LocalRuntime.isLocalUrl(App.instance.store.config.value?.url)

    /** Saves a connector in `/mcp` and signs it in. Returns the final status. */
    suspend fun connect(name: String, entry: JsonObject, say: (String) -> Unit): String =
        connect(name, entry, oneMoreGo = false, say)

    private suspend fun connect(
        name: String, config: JsonObject, oneMoreGo: Boolean, say: (String) -> Unit,
    ): String {
        val app = App.instance
        say("Adding…")
        keep(name, config)
        // Waits 1.5 s between saving the config and posting it to /mcp.
        delay(1500)
        val r = app.api.post("/mcp", null, buildJsonObject { put("name", name); put("config", config) })
        val state = ((r as? JsonObject)?.get(name) as? JsonObject)?.let { s(it, "status") } ?: "unknown"
        if (state == "connected") { shared(); return state }

        // Without an OAuth block of its own, a refusal for lack of dynamic client
        // registration is tried once more as our own client.
        val canRetry = !oneMoreGo && config["oauth"] == null
        // Any state other than "failed", including "unknown", goes on to an interactive sign-in.
        if (state != "failed") {
            val result = signInOnce(name, say)
            // reasons[name] is filled by signInOnce when it returns "failed", so it holds this
            // attempt's cause.
            if (result == "failed" && canRetry && NO_DCR.containsMatchIn(reasons[name].orEmpty()))
                return asOwnClient(name, config, say)
            return result
        }

        // The stale cause is dropped before diagnose, which stores a new one only when its text is
        // non-blank.
        reasons.remove(name)
        if (!canRetry) return state
        // A failed diagnosis counts as no reason, so the "failed" state is returned without a
        // retry.
        val reason = try { diagnose(name) } catch (_: Throwable) { "" }
        if (!NO_DCR.containsMatchIn(reason)) return state
        return asOwnClient(name, config, say)
    }

    private suspend fun asOwnClient(name: String, from: JsonObject, say: (String) -> Unit): String {
        // Without a URL there is nothing to retry with.
        val url = s(from, "url") ?: return "failed"
        say("This service needs a known app — trying as PocketCrew…")
        reasons.remove(name)
        return connect(name, entry(url, clientId = OWN_CLIENT), true, say)
    }

    /** Sign-in jobs running on the phone, keyed by connector name. */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * at is the job's start time in milliseconds, used for the 330 s staleness check.
     */
    internal class Job(val at: Long) {
        @Volatile var done = false
        @Volatile var error: String? = null
        @Volatile var status: String? = null
    }

    /**
     * Signs a saved connector in. A refusal for lack of dynamic client registration
     * is tried again as our own client.
     */
    suspend fun signIn(name: String, say: (String) -> Unit): String {
        val result = signInOnce(name, say)
        if (result != "failed") return result
        if (!NO_DCR.containsMatchIn(reasons[name].orEmpty())) return result
        // The retry entry carries only the URL; if the saved list cannot be read the failure is
        // returned as is.
        val url = (try { saved()[name] } catch (_: Throwable) { null }) ?: return result
        return asOwnClient(name, entry(url), say)
    }

    private suspend fun signInOnce(name: String, say: (String) -> Unit): String {
        val app = App.instance
        say("Opening the sign-in page…")
        if (onPhone()) startOnPhone(name) else {
            try {
                app.api.post("/__link/connectors", null, buildJsonObject {
                    put("op", "signin"); put("name", name)
                })
            } catch (e: ApiException) {
                if (e.code == 404 || e.code == 405 || e.code == 400)
                    throw ApiException(e.code,
                        "Update PocketCrew on the computer first (This computer → Check for updates, 0.4.17 or newer).")
                throw e
            }
        }
        say(if (onPhone()) "Sign in in the browser, then come back here." else
            "Finish signing in in the browser on ${app.store.computer.value?.name ?: "the computer"}.")

        // The 340 s poll window is a little longer than the 330 s after which startOnPhone treats
        // a running job as stale, so a second call during this wait reuses the job instead of
        // starting another. Polling every 2.5 s gives about 136 checks.
        val deadline = System.currentTimeMillis() + 340_000
        var state = "needs_auth"
        while (System.currentTimeMillis() < deadline) {
            delay(2500)
            // A failed status poll keeps the previous state instead of ending the wait.
            state = (try { status()[name]?.first } catch (_: Throwable) { null }) ?: state
            if (state == "connected") { shared(); return state }
            val done = finished(name) ?: continue
            if (done.first == "connected") { shared(); return "connected" }
            // A job that ended without an error and without connecting returns the last polled
            // state, e.g. "needs_auth".
            if (done.second.isNullOrBlank()) return state
            // On the phone a debug run may explain the failure better than the job's error.
            var probed = ""
            if (onPhone()) probed = try { diagnose(name) } catch (_: Throwable) { "" }
            // The debug run's text wins only when it names a connection error or an "Error:" line;
            // otherwise the job's own error is kept. done.second is non-blank here.
            reasons[name] = if (Regex("Connection error|Error:").containsMatchIn(probed)) probed else done.second!!
            return "failed"
        }
        return state
    }

    /** Starts a sign-in job on the phone unless one younger than 330 s is still running. */
    private fun startOnPhone(name: String) {
        val existing = jobs[name]
        // A job that is finished, or older than 330 s, is replaced; an unfinished younger one is
        // left running and only polled.
        if (existing != null && !existing.done && System.currentTimeMillis() - existing.at < 330_000) return
        val job = Job(System.currentTimeMillis())
        // Stored before the launch so finished() sees this unfinished job rather than an earlier
        // finished one for the same name.
        jobs[name] = job
        App.instance.scope.launch(Dispatchers.IO) {
            authenticateOnPhone(name, job)
        }
    }

    /**
     * Why a connector fails: on the phone from an `opencode mcp debug` run, otherwise
     * from the computer. A non-blank answer is kept in [reasons].
     */
    suspend fun diagnose(name: String): String {
        val app = App.instance
        val text = if (onPhone()) {
            val out = StringBuilder()
            // The name is quoted for the shell.
            val quoted = name.replace("'", "'\\''")
            try {
                app.local.runScript(
                    "export HOME=/root\nexport OPENCODE_DISABLE_AUTOUPDATE=1 NO_COLOR=1\n" +
                    "export PATH=/usr/local/bin:\$PATH\ncd /root\n" +
                    "timeout 35 opencode mcp debug '$quoted' 2>&1\n",
                    file = ".ocr-mcpdebug.sh", onLine = { out.append(it).append('\n') },
                )
            } catch (_: Throwable) { "" }
            diagnosisText(out.toString())
        } else {
            val r = app.api.post("/__link/connectors", null, buildJsonObject {
                put("op", "diagnose"); put("name", name)
            })
            (r as? JsonObject)?.let { s(it, "text") }.orEmpty()
        }
        if (text.isNotBlank()) reasons[name] = text
        return text
    }

    /**
     * Reduces `opencode mcp debug` output to the lines that explain a failure, or to
     * its last four lines when none match; at most 1500 characters.
     */
    fun diagnosisText(raw: String): String {
        // Terminal colour codes and carriage returns are removed first so the line patterns below
        // match plain text.
        val lines = raw.replace(Regex("\u001B\\[[0-9;?]*[A-Za-z]"), "").replace("\r", "")
            .lines()
            .map { it.replace(Regex("""^[\s|\u2502\u2022o!x\u2713\u2717\u25c7\u25c6\u25cf\u2014T-]+\s*"""), "").trim() }
            .filter { it.isNotEmpty() }
        val keep = lines.filter {
            Regex("^(HTTP response|WWW-Authenticate|Connection error|Error:|Unexpected status|" +
                "Response body|OAuth flow triggered|No client ID|Client ID available|" +
                "Connection successful|Server responded|Initial unauthenticated|MCP server .* not)",
                RegexOption.IGNORE_CASE).containsMatchIn(it)
        }
        // When no line matches, the last four lines stand in; the result is cut to 1500
        // characters.
        val out = keep.ifEmpty { lines.takeLast(4) }.joinToString("\n")
        return out.take(1500)
    }

    /** A sign-in job's final status and error; null while it is still running or unknown. */
    private suspend fun finished(name: String): Pair<String, String?>? {
        if (onPhone()) {
            val job = jobs[name] ?: return null
            return if (job.done) (job.status ?: "unknown") to job.error else null
        }
        val signing = (try {
            (App.instance.api.get("/__link/connectors") as? JsonObject)
                ?.let { o(it, "signing") }?.let { o(it, name) }
        } catch (_: Throwable) { null }) ?: return null
        // A missing "done" flag counts as still running.
        if (b(signing, "done") != true) return null
        return (s(signing, "status") ?: "unknown") to s(signing, "error")
    }

    /** The error of a finished sign-in job on the phone. */
    fun lastError(name: String): String? = jobs[name]?.takeUnless { !it.done }?.error

    /** On the phone, syncs the connectors in the background after a change. */
    private fun shared() {
        if (onPhone()) App.instance.scope.launch { sharedSync() }
    }

    /** Syncs the connectors now; true when any were applied. */
    suspend fun syncNow(): Boolean = try {
        // A null count from ConnectorSync counts as 0; any exception yields false.
        if (onPhone()) (ConnectorSync.sync() ?: 0) > 0 else
            App.instance.api.post("/__link/connectors", null, buildJsonObject { put("op", "sync") })
                .let { (((it as? JsonObject)?.get("applied") as? JsonPrimitive)?.content?.toIntOrNull() ?: 0) > 0 }
    } catch (_: Throwable) { false }

    suspend fun open(url: String) {
        val app = App.instance
        if (onPhone()) app.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ) else app.api.post("/__link/connectors", null, buildJsonObject { put("op", "open"); put("url", url) })
    }

    suspend fun remove(name: String) {
        val app = App.instance
        // Failures to clear auth or disconnect are ignored so the saved config is still removed.
        try { app.api.delete("/mcp/$name/auth") } catch (_: Throwable) {}
        try { app.api.post("/mcp/$name/disconnect", null, null) } catch (_: Throwable) {}
        keep(name, null)
        reasons.remove(name)
        shared()
    }

    /** Saved connectors' names and URLs. */
    suspend fun saved(): Map<String, String> {
        val app = App.instance
        if (onPhone()) return app.local.savedMcp()
        return try {
            (app.api.get("/__link/connectors") as? JsonObject)?.let { o(it, "saved") }
                ?.mapNotNull { (k, v) -> obj(v)?.let { s(it, "url") }?.let { k to it } }
                ?.toMap() ?: emptyMap()
        } catch (_: Throwable) { emptyMap() }
    }

    /** Client ID used for services without dynamic client registration. */
    val OWN_CLIENT = "https://app.example/oauth/client.json"

    private fun obj(element: JsonElement): JsonObject? = element as? JsonObject
}
