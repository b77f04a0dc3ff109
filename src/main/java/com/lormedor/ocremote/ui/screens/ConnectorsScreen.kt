/*
 * Shows the agent's connectors as a list and lets the user add, sign in to or remove them, with
 * two dialogs for adding Gmail with the user's own OAuth client or any server by URL. A fetch
 * effect keyed on the reload counter loads the status map and the saved descriptions. It then
 * starts a separate reason check for each failed connector, whose results land in why. Row buttons
 * go through runConnector or Connectors.remove, and both bump reload when they finish so the list
 * is fetched again. busy and line are shared between runConnector and the rows: busy holds the one
 * id being worked on and line holds its latest progress text.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.Connectors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Connectors — what the agent has set up, the catalog it can add, and
 * additions of the user's own (Gmail with an own OAuth client, any server by
 * URL). Sign-in runs on whichever machine the line under the title names.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectorsScreen(onBack: () -> Unit) {
    val app = App.instance
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    // Every job on this screen is launched in this scope, which lives with the composition, so a
    // reason check or an add outlives a restart of the fetch effect and is cancelled only when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Falls through in order: this phone when Connectors.onPhone() is true, else the stored
    // computer's name, else the configured server URL, else the words the server; with no computer
    // stored but a config URL set, the URL is shown.
    val where = if (Connectors.onPhone()) "this phone"
        else app.store.computer.value?.name
            ?: app.store.config.value?.url ?: "the server"

    // Bumped to refetch the computer's view.
    val reload = remember { mutableIntStateOf(0) }
    // Keyed by connector id; first is the state string and second an optional message. Stays null
    // until a fetch succeeds, and a failed refetch leaves the previous map in place beside the
    // error banner.
    val status = remember { mutableStateOf<Map<String, Pair<String, String?>>?>(null) }
    // Id to the text shown as the description of rows that are not in the catalog.
    val saved = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Id of the connector runConnector is working on; while non-null, runConnector refuses to
    // start another job.
    val busy = remember { mutableStateOf<String?>(null) }
    // Latest progress text reported by connect or signIn, shown beside the spinner of the busy
    // row.
    val line = remember { mutableStateOf("") }
    val gmail = remember { mutableStateOf(false) }
    val custom = remember { mutableStateOf(false) }
    // The reason each connector couldn't connect, shown under a Not working
    // row. An entry present = already checked (or being checked).
    val why = remember { mutableStateOf(Connectors.reasons.toMap()) }

    // Reading the counter here makes it the effect's key, so each increment cancels and restarts
    // the fetch; the number itself carries no meaning.
    val reloadN = reload.intValue
    LaunchedEffect(reloadN) {
        // Cleared first so a refetch that succeeds drops an error banner left by an earlier
        // attempt.
        problem.value = null
        try {
            // If status throws, saved is not fetched and both keep their previous values.
            status.value = Connectors.status()
            saved.value = Connectors.saved()
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // A thrown exception without a message still produces a sentence naming the machine
            // from where.
            problem.value = e.message ?: "The agent on $where is not answering."
        }
        // Note the connectors that failed and want their reason — only those.
        // Each check runs on its own, never blocking the page.
        status.value?.forEach { (n, v) ->
            if (v.first == "failed" && n !in why.value && n !in Connectors.RESERVED) {
                // The placeholder goes in before the check is launched, so a reload that runs
                // before the check ends sees the id in why and does not start a second check.
                why.value = why.value + (n to "Checking why…")
                // Launched in the screen scope, not the effect's, so a reload that restarts the
                // effect does not cancel a check in progress.
                scope.launch {
                    val reason = try { Connectors.diagnose(n) }
                        catch (e: CancellationException) { throw e }
                        catch (e: Exception) { null }
                    // When diagnose returns null or throws, the status message is used instead, or
                    // an empty string if there is none, which the row then hides as blank.
                    why.value = why.value + (n to (reason ?: v.second.orEmpty()))
                }
            }
            // A reason is kept only while its connector is failing, so a row that now needs
            // sign-in shows its current status message instead of an old failure.
            if (v.first != "failed") why.value = why.value - n
        }
    }

    // Bring the logins of phone and computer in line; reload when that changed anything.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition; a true result bumps reload, which
        // restarts the fetch effect above.
        if (Connectors.syncNow()) reload.intValue++
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Column(Modifier.fillMaxWidth()) {
                    Text("Connectors", fontWeight = FontWeight.Bold)
                    // Sign-in runs on the device holding the saved logins.
                    Text("On $where", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                } },
                navigationIcon = { IconButton(onClick = onBack) {
                    // The right arrow turned 180 degrees serves as the back arrow.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                        Modifier.size(22.dp).graphicsLayer { rotationZ = 180f })
                } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Text("Each tool here — something you use every day (Canva, Gmail, Linear, …) " +
                    "or one of your own that speaks the Model Context Protocol — can hand " +
                    "the agent new powers. Connect it once on $where and it works from " +
                    "every chat, in the CLI and here. The agent asks before it uses a " +
                    "tool.", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // Shown whenever the last fetch failed, even above a list kept from an earlier fetch.
            problem.value?.let { p ->
                item { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    color = cs.errorContainer) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(p, color = cs.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
                    }
                } }
            }
            // Shown only before the first answer, as either a status map or an error ends it.
            if (status.value == null && problem.value == null) item {
                Text("Asking the agent what is set up…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The catalog rows, the other connectors and the add buttons all appear only once a
            // status map exists.
            status.value?.let { st ->
                // What this curated catalog offers (and what is set up there).
                items(Connectors.CATALOG, key = { it.id }) { k ->
                    val s = st[k.id]
                    // A null state means the id is missing from the status map. An unadded Gmail
                    // opens its dialog; any other unadded entry is added with its catalog entry,
                    // and an added one gets a null entry, which makes runConnector sign in. The
                    // why reason wins over the status message.
                    ConnectorRow(name = k.name, about = k.about, state = s?.first,
                        error = why.value[k.id] ?: s?.second, busy = busy.value == k.id,
                        line = line.value,
                        onConnect = {
                            if (s == null && k.id == "gmail") gmail.value = true
                            else runConnector(scope, busy, line, snack, why, reload, k.id,
                                if (s == null) k.entry() else null)
                        },
                        onRemove = {
                            scope.launch {
                                // A failed remove shows its message, and the list is refetched
                                // either way so it shows what the agent now holds.
                                try { Connectors.remove(k.id) }
                                catch (e: CancellationException) { throw e }
                                catch (e: Exception) { snack.showSnackbar(e.message ?: "That did not work") }
                                reload.intValue++
                            }
                        })
                }
                // Set up there but neither in the catalog nor reserved.
                val others = st.keys.filter { n ->
                    Connectors.CATALOG.none { it.id == n } && n !in Connectors.RESERVED
                }
                // The x- prefix keeps these keys apart from the catalog keys in the same
                // LazyColumn.
                items(others, key = { "x-" + it }) { n ->
                    val s = st[n]
                    // Connectors without a saved description show an empty line under their name.
                    ConnectorRow(name = n, about = saved.value[n] ?: "", state = s?.first,
                        error = why.value[n] ?: s?.second, busy = busy.value == n, line = line.value,
                        onConnect = { runConnector(scope, busy, line, snack, why, reload, n, null) },
                        onRemove = {
                            scope.launch {
                                // As with catalog rows, the refetch follows whether or not the
                                // remove threw.
                                try { Connectors.remove(n) }
                                catch (e: CancellationException) { throw e }
                                catch (e: Exception) { snack.showSnackbar(e.message ?: "That did not work") }
                                reload.intValue++
                            }
                        })
                }
                // Any server at all by URL.
                item {
                    // Opens the URL dialog below; that dialog's Add button works out the name and
                    // checks the URL.
                    TextButton(onClick = { custom.value = true }) { Text("Add any connector by URL") }
                }
                item {
                    Text("Sign-in opens in your browser.", color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // The dialog lives outside the Scaffold and is drawn over it while the flag is set.
    if (gmail.value) {
        val k = Connectors.CATALOG.first { it.id == "gmail" }
        // Remembered inside the if, so the fields start empty each time the dialog opens, as
        // leaving composition drops the state.
        val cid = remember { mutableStateOf("") }
        val csec = remember { mutableStateOf("") }
        // Add closes the dialog before starting the job. It is enabled only when both fields hold
        // more than whitespace, and the trimmed values go into the catalog entry as the client id
        // and secret.
        AlertDialog(
            onDismissRequest = { gmail.value = false },
            title = { Text("Gmail with your own sign-in") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Google's Gmail tools need an OAuth client of your own (a free " +
                        "Google Cloud project, \"Use this client for an AI-powered agent\" " +
                        "ticked, redirect http://127.0.0.1:19876/mcp/oauth/callback). " +
                        "Paste its client ID and secret here; they are kept in the agent's " +
                        "settings on $where.", style = MaterialTheme.typography.bodySmall)
                    // runCatching swallows a failure to start the activity, such as no app able to
                    // open the link, so the tap just does nothing.
                    TextButton(onClick = {
                        runCatching { ctx.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(k.help))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }) { Text("How to make one (opens in your browser)") }
                    OutlinedTextField(cid.value, { cid.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Client ID") }, singleLine = true)
                    OutlinedTextField(csec.value, { csec.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Client secret") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    gmail.value = false
                    runConnector(scope, busy, line, snack, why, reload, "gmail",
                        k.entry(mapOf("GMAIL_OAUTH_CLIENT_ID" to cid.value.trim(),
                            "GMAIL_OAUTH_CLIENT_SECRET" to csec.value.trim())))
                }, enabled = cid.value.isNotBlank() && csec.value.isNotBlank()) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { gmail.value = false }) { Text("Cancel") } },
        )
    }

    if (custom.value) {
        // Like the Gmail fields, these reset each time the dialog opens; the URL starts as the
        // bare scheme, which the check below rejects.
        val name = remember { mutableStateOf("") }
        val url = remember { mutableStateOf("https://") }
        // Lowercases the name, turns each run of other characters into one dash, trims dashes at
        // the ends and keeps at most 40 characters; for example, My Server! becomes my-server.
        val clean = name.value.trim().lowercase()
            .replace(Regex("[^a-z0-9_-]+"), "-").trim('-').take(40)
        val ok = clean.isNotEmpty() && clean !in Connectors.RESERVED &&
            Connectors.CATALOG.none { it.id == clean } &&
            Regex("^https://[^\\s/]+\\.[^\\s]+").matches(url.value.trim())
        // Add closes the dialog and passes the cleaned name and trimmed URL to runConnector.
        AlertDialog(
            onDismissRequest = { custom.value = false },
            title = { Text("Any connector by URL") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("The address of a remote MCP server (it usually ends in /mcp). Most sign in with their own page.",
                        style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(name.value, { name.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(url.value, { url.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Server URL") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    custom.value = false
                    runConnector(scope, busy, line, snack, why, reload, clean, Connectors.entry(url.value.trim()))
                }, enabled = ok) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { custom.value = false }) { Text("Cancel") } },
        )
    }
}

/** Adds one connector (with an entry) or signs in to it (without), one job at a
 *  time, then reports the outcome and refetches. */
private fun runConnector(scope: CoroutineScope, busy: MutableState<String?>,
                         line: MutableState<String>, snack: SnackbarHostState,
                         why: MutableState<Map<String, String>>, reload: MutableIntState,
                         k: String, entry: JsonObject?) {
    // A second job while one is running is dropped without any message.
    if (busy.value != null) return
    // Set before launching, so a second tap before the coroutine starts is already refused.
    busy.value = k; line.value = ""
    scope.launch {
        try {
            // With an entry the connector is added, without one it is signed in to; both report
            // progress into line and return a state string.
            val st = if (entry != null) Connectors.connect(k, entry) { line.value = it }
                else Connectors.signIn(k) { line.value = it }
            // A failed result removes the old reason, so the refetch in finally, which skips ids
            // already in why, starts a fresh check.
            val said = when (st) {
                "connected" -> "Connected — on your other devices too. New chats can use it."
                "failed" -> { why.value = why.value - k    // a retry recomputes the reason
                    "It could not connect — see the reason under it." }
                else -> "Not signed in yet. Tap Sign in to try again." }
            // The snackbar waits for its dismissal on its own, so busy clears and the list
            // refetches right away.
            launch { snack.showSnackbar(said) }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { launch { snack.showSnackbar(e.message ?: "That did not work") } }
        finally { busy.value = null; reload.intValue++ }
    }
}

/** One connector row: state, progress line, and the buttons that match what it
 *  needs next (Connect / Sign in / Remove). */
@Composable
private fun ConnectorRow(name: String, about: String, state: String?, error: String?,
                         busy: Boolean, line: String, onConnect: () -> Unit, onRemove: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Only the listed states get their own label; any other value, including failed, reads as Not
    // working.
    val statusLabel = when (state) {
        "connected" -> "Connected" to Color(0xFF2FD9A6)
        "needs_auth", "needs_client_registration" -> "Sign-in needed" to Color(0xFFFFBE5C)
        "disabled" -> "Turned off" to cs.onSurfaceVariant
        // Null means the id was not in the status map, i.e. not added yet.
        null -> "Not added" to cs.onSurfaceVariant
        else -> "Not working" to cs.error
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = cs.surfaceContainer) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(modifier = Modifier.size(36.dp)
                        .background(cs.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center) {
                    // The first character of the name, uppercased, stands in for an icon; an empty
                    // name leaves the circle blank.
                    Text(name.take(1).uppercase(), color = cs.onPrimaryContainer,
                        fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(about, color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The state, stated: Connected / Sign-in needed / Not added.
                Text(statusLabel.first, color = statusLabel.second,
                    style = MaterialTheme.typography.labelMedium)
            }
            // The reason a connector could not connect, for any state but Connected.
            if (state != null && state != "connected" && !error.isNullOrBlank())
                // Shown only for an added connector that is not connected and has a non-blank
                // reason, cut to 600 characters.
                Text(error.take(600), color = cs.error,
                    style = MaterialTheme.typography.bodySmall)
            // While busy, the spinner and progress line replace the buttons, so the row offers no
            // second action until the job ends.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(line, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Not added offers Connect; connected offers Remove only; every other state,
                    // including failed and turned off, offers Sign in and Remove.
                    when (state) {
                        null -> Button(onClick = onConnect) { Text("Connect") }
                        "connected" -> TextButton(onClick = onRemove) {
                            Text("Remove", color = cs.error) }
                        else -> {
                            Button(onClick = onConnect) { Text("Sign in") }
                            TextButton(onClick = onRemove) { Text("Remove", color = cs.error) }
                        }
                    }
                }
            }
        }
    }
}

// The config to save for a catalog connector; [extra] may carry the user's own OAuth client.
private fun Connectors.Known.entry(extra: Map<String, String> = emptyMap()): JsonObject =
    Connectors.entry(url, extra["GMAIL_OAUTH_CLIENT_ID"] ?: if (ownClient) Connectors.OWN_CLIENT else null,
        extra["GMAIL_OAUTH_CLIENT_SECRET"], scope)
