package com.lormedor.ocremote.agents

import com.lormedor.ocremote.App
import com.lormedor.ocremote.assist.ToolServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Command Code, a CLI coding agent installed from npm into the proot Ubuntu.
 *
 * A saved key is passed as `COMMAND_CODE_API_KEY` to each command, and the
 * sign-in URL printed by `cmd login` is parked in [ToolServer.pendingUrl].
 * "Test" runs headless print mode (`cmd -p … < /dev/null`).
 */
object CommandCode {

    /**
     * Every script starts with root's home and /usr/local/bin, where install links cmd, at the
     * front of PATH.
     */
    private const val HEAD = "export HOME=/root\nexport PATH=/usr/local/bin:\$PATH\ncd /root\n"

    sealed interface State {
        data object NotInstalled : State
        data class Working(val what: String, val line: String) : State
        data class Ready(val version: String, val signedIn: Boolean) : State
        data class Failed(val message: String) : State
    }

    private val app get() = App.instance
    private val rootfs get() = app.local.rootfs
    private fun pkg() = File(rootfs, "opt/commandcode/node_modules/command-code/package.json")
    private fun authFile() = File(rootfs, "root/.commandcode/auth.json")

    val state = MutableStateFlow<State>(State.NotInstalled)
    /** Output of the last test run, or null while none is shown. */
    val testOutput = MutableStateFlow<String?>(null)

    private var job: Job? = null

    fun version(): String? = try {
        (Json.parseToJsonElement(pkg().readText()) as JsonObject)["version"]?.jsonPrimitive?.content
    } catch (_: Throwable) { null }

    fun signedIn(): Boolean =
        !app.store.commandCodeKey.isNullOrBlank() ||
        try { authFile().length() > 2 } catch (_: Throwable) { false }

    /**
     * Does not replace a running command's progress with Ready.
     */
    fun refresh() { if (state.value !is State.Working) settle() }

    private fun settle() {
        // A missing or unparsable package.json means not installed.
        val v = version() ?: run { state.value = State.NotInstalled; return }
        state.value = State.Ready(v, signedIn())
    }

    /** The key is handed to each command through its environment. */
    private fun env(): Map<String, String> =
        app.store.commandCodeKey?.takeIf { it.isNotBlank() }
            ?.let { mapOf("COMMAND_CODE_API_KEY" to it) }
            ?: emptyMap()

    /** Runs one streaming command, reporting the last meaningful line
     *  (`##`-prefixed lines are protocol markers, never shown). */
    private fun run(
        what: String,
        first: String,
        script: String,
        done: (exit: Int, lines: List<String>) -> Unit,
    ) {
        // Silently ignored while another command is still running or the local Ubuntu is not
        // installed; the state is left untouched.
        if (job?.isActive == true || !app.local.installed) return
        job = app.scope.launch {
            state.value = State.Working(what, first)
            val lines = ArrayList<String>()
            val exit = try {
                app.local.runScript(HEAD + script, env(), ".ocr-cmd.sh") { raw ->
                    val l = ansi.replace(raw, "").trim()
                    if (l.isNotEmpty()) {
                        lines.add(l)
                        // Park the first sign-in URL Command Code prints so it
                        // can be opened on the phone.
                        if (what == "login") {
                            link.find(l)?.value?.let { url ->
                                if (ToolServer.pendingUrl.value == null) {
                                    ToolServer.pendingUrl.value = url
                                }
                            }
                        }
                        // Markers such as "##EXIT 0" are still collected in lines for the done
                        // callback.
                        if (!l.startsWith("##")) {
                            state.value = State.Working(what, l.take(140))
                        }
                    }
                }
            } catch (e: Exception) { lines.add(e.message ?: "failed"); -1 }
            done(exit, lines)
        }
    }

    /**
     * Keeps the last eight lines without the ## markers, capped at 900 characters.
     */
    private fun tail(lines: List<String>, n: Int = 8): String =
        lines.filterNot { it.startsWith("##") }.takeLast(n).joinToString("\n").take(900)

    // --- install (npm into /opt/commandcode, binaries linked into /usr/local/bin) ---

    private val INSTALL = """NV=$(node -v 2>/dev/null | sed 's/^v//' | cut -d. -f1)
if [ -z "${'$'}NV" ] || [ "${'$'}NV" -lt 22 ]; then
  echo "Command Code needs Node.js 22 or newer. This Ubuntu has: $(node -v 2>/dev/null || echo none)."
  exit 3
fi
dir=/opt/commandcode
mkdir -p "${'$'}dir"
ok=0
for n in 1 2 3; do
  if UV_THREADPOOL_SIZE=1 npm install --prefix "${'$'}dir" command-code@latest --no-fund --no-audit --loglevel=error --maxsockets=2; then ok=1; break; fi
  echo "npm attempt ${'$'}n failed, retrying…"; sleep 2
done
if [ "${'$'}ok" != 1 ]; then echo "npm could not install command-code"; exit 4; fi
B="${'$'}dir/node_modules/.bin"
for b in cmd command-code; do [ -e "${'$'}B/${'$'}b" ] && ln -sf "${'$'}B/${'$'}b" "/usr/local/bin/${'$'}b"; done
[ -e /usr/local/bin/cmd ] || { [ -e /usr/local/bin/command-code ] && ln -sf /usr/local/bin/command-code /usr/local/bin/cmd; }
if ! cmd --version; then echo "Installed, but 'cmd --version' does not run on this phone"; exit 5; fi
echo "##DONE"
"""

    /**
     * Success needs exit 0, the ##DONE marker and a readable package.json. The script exits 3 for
     * Node older than 22, 4 after three failed npm attempts and 5 when cmd will not run.
     */
    fun install() = run("install", "Installing Command Code…", INSTALL) { exit, lines ->
        if (exit == 0 && lines.contains("##DONE") && version() != null) settle()
        else state.value = State.Failed(tail(lines).ifBlank { "Install stopped (exit $exit)" })
    }

    // --- auth ----------------------------------------------------------------

    /** Saves the API key for use as `COMMAND_CODE_API_KEY`. */
    fun saveKey(key: String) {
        app.store.commandCodeKey = key.trim()
        if (state.value !is State.Working) settle()
    }

    /** Runs the browser sign-in; it counts as done once the auth file exists. */
    fun login() {
        // Cleared first so that only a URL printed by this sign-in run gets parked, not one left
        // over from an earlier one.
        ToolServer.pendingUrl.value = null
        run("login", "Opening Command Code's sign-in page…",
            "cmd login < /dev/null 2>&1\necho \"##EXIT \$?\"\n") { exit, lines ->
            ToolServer.pendingUrl.value = null
            // The auth file must be longer than two bytes, so an empty file or a bare "{}" does
            // not count as signed in.
            if (try { authFile().length() > 2 } catch (_: Throwable) { false }) settle()
            else state.value = State.Failed(tail(lines).ifBlank {
                "Sign-in didn't finish (exit $exit)"
            })
        }
    }

    fun signOut() {
        // Ignored while a command runs, so the key and auth file stay as that command sees them.
        if (job?.isActive == true) return
        app.store.commandCodeKey = null
        try { authFile().delete() } catch (_: Throwable) {}
        testOutput.value = null
        settle()
    }

    // --- test (print mode, retried with --trust if asked) ---

    fun test() {
        testOutput.value = null
        run("test", "Asking Command Code to reply…",
            """Q="Reply with exactly one word: ready"
out=$(timeout 150 cmd -p "${'$'}Q" < /dev/null 2>&1); rc=$?
if [ ${'$'}rc -ne 0 ] && echo "${'$'}out" | grep -qi trust; then
  out=$(timeout 150 cmd -p "${'$'}Q" --trust < /dev/null 2>&1); rc=${'$'}?
fi
echo "${'$'}out"
echo "##EXIT ${'$'}rc"
""") { exit, lines ->
            val code = lines.lastOrNull { it.startsWith("##EXIT ") }
                ?.removePrefix("##EXIT ")?.trim() ?: exit.toString()
            // Keeps the last 25 lines without markers, capped at 1500 characters; the exit code
            // comes from the ##EXIT marker when present.
            val out = lines.filterNot { it.startsWith("##") }.takeLast(25)
                .joinToString("\n").take(1500).ifBlank { "(no output)" }
            testOutput.value = "$out\n— exit $code"
            settle()
        }
    }

    /** Best-effort cancel: kills Command Code processes inside the proot. */
    fun cancel() {
        // Runs on the IO dispatcher because waitFor blocks until pkill exits.
        app.scope.launch(Dispatchers.IO) {
            try {
                app.local.command(
                    listOf("/bin/sh", "-c", "pkill -f 'cmd (login|-p)' || true"),
                ).start().waitFor()
            } catch (_: Throwable) {}
        }
    }

    fun dismiss() { if (state.value is State.Failed) settle() }

    /** A bare `https://` URL, such as the sign-in link Command Code prints. */
    private val link = Regex("https://[^\\s\"']+")
    /**
     * Strips ANSI colour and cursor sequences so that the trimmed text, the "##" checks and the
     * URL match see plain characters.
     */
    private val ansi = Regex("""\u001B\[[0-9;?]*[ -/]*[@-~]""")
}
