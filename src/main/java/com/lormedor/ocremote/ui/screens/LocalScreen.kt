/*
 * Builds the phone-mode screen that installs, starts and maintains the on-device server, plus a
 * card that saves an AI provider key on that server. LocalScreen collects the runtime status and
 * log, the service state and last error, the app config and the phone-mode flag. Two effects chain
 * them: a Ready runtime in phone mode starts the service, and a Running service repoints the app
 * at the phone unless a computer has been chosen. Sections appear step by step: the setup card
 * first, the provider key once the server runs, and agents, keep-alive and maintenance once the
 * runtime is Ready. ProviderKeyCard loads the catalog with up to six tries, then lets the user
 * pick a provider and save its key through the API.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.ui.components.SectionLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Providers suggested first once some providers are already connected. */
internal val POPULAR_PROVIDERS = listOf("openrouter", "openai", "anthropic", "google", "deepseek", "groq", "xai", "mistral")

/**
 * Phone mode: sets up and runs the on-device server, with the provider key, extra agents,
 * keep-alive and maintenance sections once it is ready.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocalScreen(onBack: (() -> Unit)?, onConnected: () -> Unit) {
    val app = App.instance
    val rt = app.local
    val ctx = LocalContext.current
    // The State object is kept alongside the delegated value because LocalRuntimeCard takes the
    // State holders themselves; serverState and serverErrorState follow the same pattern.
    val statusState = rt.status.collectAsStateWithLifecycle()
    val status by statusState
    val log by rt.log.collectAsStateWithLifecycle()
    val serverState = LocalServerService.state.collectAsStateWithLifecycle()
    val server by serverState
    val serverErrorState = LocalServerService.lastError.collectAsStateWithLifecycle()
    val serverError by serverErrorState
    val cfg by app.store.config.collectAsStateWithLifecycle()
    // usingPhone is worked out from the config collected in this composition, so callbacks created
    // now capture this value rather than reading it again later.
    val usingPhone = LocalRuntime.isLocalUrl(cfg?.url)
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // showLogState, confirmRemoveState and busyState are held as MutableState objects so
    // LocalScreenActions can write them and this screen sees the change.
    val showLogState = remember { mutableStateOf(false) }
    var showLog by showLogState
    val confirmRemoveState = remember { mutableStateOf(false) }
    var confirmRemove by confirmRemoveState
    // Names the maintenance action in progress, "restart", "update" or "remove", and is null when idle. Any
    // non-null value disables the maintenance buttons.
    val busyState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    val cs = MaterialTheme.colorScheme
    val phoneMode by app.store.phoneMode.collectAsStateWithLifecycle()

    // The Unit key runs refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { rt.refresh() }

    // Phone mode = always on: as soon as the engine is ready, start the service, and make sure
    // the app points at this phone unless a computer has been chosen.
    LaunchedEffect(status, phoneMode) {
        // Only status and phoneMode are keys, so a change in server alone does not re-run this
        // check; server is read from the composition in which the effect was launched.
        if (phoneMode && status == LocalRuntime.Status.Ready &&
            server == LocalServerService.State.Stopped) {
            LocalServerService.start(ctx)
        }
    }
    // config and computer are read through .value at the moment the effect runs, not from the
    // collected cfg snapshot, so the check uses their current values.
    LaunchedEffect(server, phoneMode) {
        if (phoneMode && server == LocalServerService.State.Running &&
            !LocalRuntime.isLocalUrl(app.store.config.value?.url) &&
            app.store.computer.value == null) {
            app.store.useLocal()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = {
                Text(if (status == LocalRuntime.Status.Ready) "This phone" else "Set up this phone")
            }, navigationIcon = {
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            }, colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background))
        },
        snackbarHost = { SnackbarHost(snack) }
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(shape = RoundedCornerShape(18.dp), color = cs.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
                // LocalRuntimeCard returns a composable lambda, and the trailing () invokes it
                // here. Outside phone mode it gets the real onBack, but in phone mode it gets
                // null.
                Column {
                    // In phone mode this is the setup step: "Continue" leads on once the app uses the phone.
                    LocalRuntimeCard(cs, scope, rt, usingPhone, if (phoneMode) null else onBack, onConnected, app,
                        statusState, serverState, serverErrorState, ctx)()
                    // LocalRuntimeCard shows the server's error once the engine is Ready; before that, here.
                    if (status != LocalRuntime.Status.Ready && server == LocalServerService.State.Crashed) serverError?.let {
                        Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp))
                    }
                }
            }

            // The button appears only outside phone mode, while the app points at the phone and a
            // remote backup exists. Clicking it saves the backup again as the active config, then
            // calls onConnected. If the backup has become null by then, only onConnected runs.
            if (usingPhone && app.store.remoteBackup != null && !phoneMode) {
                OutlinedButton(
                    onClick = { app.store.remoteBackup?.let { app.store.save(it) }; onConnected() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Back to ${app.store.remoteBackup?.url ?: "your computer"}") }
            }

            // Provider key — only once the on-device server is up: it needs to talk to the
            // server to list providers and save one, so there's no point showing it before.
            if (status == LocalRuntime.Status.Ready && server == LocalServerService.State.Running) {
                SectionLabel("AI provider key")
                // Each saved key is reported through this screen's snackbar, launched on the
                // screen scope, for example "OpenAI key saved".
                ProviderKeyCard(onDone = { message ->
                    scope.launch { snack.showSnackbar(message) }
                })
            }

            // Extra agents — Command Code for now.
            if (status == LocalRuntime.Status.Ready) {
                SectionLabel("More agents")
                CommandCodeCard()
            }

            if (status == LocalRuntime.Status.Ready) {
                SectionLabel("Keep it running")
                Surface(shape = RoundedCornerShape(18.dp), color = cs.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "Let the app run in the background so the server stays up.",
                            color = cs.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // FLAG_ACTIVITY_NEW_TASK lets the settings activity start even when ctx is
                        // not an Activity context.
                        TextButton(onClick = {
                            ctx.startActivity(
                                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }) { Text("Battery settings") }
                    }
                }
                SectionLabel("Maintenance")
                Surface(shape = RoundedCornerShape(18.dp), color = cs.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        // busy is set before the coroutine starts, so every maintenance button
                        // disables at once. Stop must come before start for a real restart. busy
                        // is cleared before showSnackbar because that call suspends until the
                        // snackbar goes away.
                        TextButton(
                            onClick = {
                                busy = "restart"
                                scope.launch {
                                    LocalServerService.stop(ctx)
                                    LocalServerService.start(ctx)
                                    busy = null
                                    snack.showSnackbar("Server restarted")
                                }
                            },
                            enabled = busy == null && server == LocalServerService.State.Running,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (busy == "restart") "Restarting…" else "Restart server") }
                        // Refreshing re-checks the install and fills the log, and showLog opens
                        // the panel so the result is visible straight away.
                        TextButton(
                            onClick = { rt.refresh(); showLog = true },
                            enabled = busy == null,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Check install") }
                        // The state holders are passed in rather than their values, so anything
                        // LocalScreenActions writes to busy, the log toggle or the remove
                        // confirmation reaches this screen and the dialog below.
                        LocalScreenActions(cs, scope, serverState, ctx, rt, busyState, showLogState, snack, confirmRemoveState)
                    }
                }
            }

            // Log panel — shown on demand (or automatically on install failure) below both cards.
            if (log.isNotEmpty() || status is LocalRuntime.Status.Installing) {
                SectionLabel("Log") {
                    TextButton(onClick = { showLog = !showLog }) { Text(if (showLog) "Hide" else "Show") }
                }
                // InstallFailed forces the panel open whatever showLog says, so "Hide" only closes
                // it once the status leaves that state.
                if (showLog || status is LocalRuntime.Status.InstallFailed) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = cs.surfaceContainerLowest,
                        border = BorderStroke(1.dp, cs.outlineVariant),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The log has its own scroll, capped at 200 dp, inside the page's scroll.
                        // The bounded height keeps the two scrolls from fighting over measurement.
                        Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                            // Log entries are joined one per line in a monospace font so columns
                            // in the output line up.
                            Text(log.joinToString("\n"),
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace),
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                color = cs.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }

    // confirmRemove is the only thing that shows this dialog. Both buttons clear it before doing
    // anything else.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false; busy = "remove"
                    scope.launch {
                        // Deletes the runtime first, then stops the service, then repoints the app.
                        // usingPhone is the value from the composition in which Remove was tapped.
                        withContext(Dispatchers.IO) { rt.uninstall() }
                        // Removing the local server also stops the always-on service.
                        LocalServerService.stop(ctx)
                        // An app pointed at the phone goes back to the connection it had before, or
                        // to none; one pointed elsewhere stays there.
                        if (usingPhone) {
                            // switchServer is handed a lambda that restores the remote backup as
                            // the config or, when there is no backup, clears the stored
                            // connection.
                            app.switchServer { app.store.remoteBackup?.let { app.store.save(it) } ?: app.store.clear() }
                        }
                        busy = null
                    }
                }) { Text("Remove", color = cs.error) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            title = { Text("Remove the local server?") },
            text = { Text("The on-device server is deleted from this phone. You can install it again later.") }
        )
    }
}

/**
 * Save an AI provider key on the on-device server: loads the provider catalog (retrying a few
 * times), pre-picks a provider and lets you enter or replace its key.
 */
@Composable
fun ProviderKeyCard(onDone: (String) -> Unit) {
    val app = App.instance; val cs = MaterialTheme.colorScheme; val scope = rememberCoroutineScope()
    // catalog holds (provider id, display name) pairs, and connected holds the ids that already
    // have a key on the server.
    var catalog by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var connected by remember { mutableStateOf(emptySet<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var pick by remember { mutableStateOf<String?>(null) }
    var menu by remember { mutableStateOf(false) }
    var key by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Keyed on pick, so choosing a different provider resets replace to false and shows the "Key
    // saved" note again for a connected one.
    var replace by remember(pick) { mutableStateOf(false) }
    // keyLabel is set only when a provider is chosen from the menu, so at first it is blank and
    // the field shows "API key".
    var keyLabel by remember { mutableStateOf("") }
    // 0 = loading, 1 = loaded, 2 = failed
    var phase by remember { mutableStateOf(0) }
    // Incrementing attempt restarts the loading effect below. Only the "Try again" button does
    // this.
    var attempt by remember { mutableStateOf(0) }

    // load fetches the catalog and connected set, sorts the catalog, pre-picks a provider if none
    // is picked and returns true. Any exception stores its message in error and returns false.
    suspend fun load(): Boolean {
        try {
            val (all, conn) = app.api.providerCatalog()

            // Descending on a Boolean puts true first. For example, openai/OpenAI,
            // opencode-go/OpenCode Go and anthropic/Anthropic sort to opencode-go, then Anthropic,
            // then OpenAI, by lowercase name.
            catalog = all.sortedWith(compareByDescending<Pair<String, String>> { it.first.startsWith("opencode") }
                .thenBy { it.second.lowercase() })

            connected = conn

            // Picking only when pick is null means a retry keeps the provider the user already
            // chose.
            if (pick == null) {
                // With nothing connected, it prefers an opencode id containing "go", falling back
                // to the first entry. Otherwise it takes the first popular id that is unconnected
                // and in the catalog, then any unconnected id. For example, with
                // conn={"openrouter"} and openai in the catalog, pick becomes "openai". If every
                // provider is connected, pick stays null.
                pick = if (conn.isEmpty()) {
                    catalog.find { it.first.contains("go") && it.first.startsWith("opencode") }?.first ?: catalog.firstOrNull()?.first
                } else {
                    POPULAR_PROVIDERS.firstOrNull { id -> id !in conn && catalog.any { it.first == id } }
                        ?: catalog.firstOrNull { it.first !in conn }?.first
                }
            }
            // A successful load clears an error left by an earlier failed try.
            error = null

            return true
        } catch (exc: Exception) {
            error = exc.message
            return false
        }
    }

    // There are up to six tries, with 1200 ms after each failure, including the sixth. So a
    // complete failure takes at least 7.2 s before phase becomes 2.
    LaunchedEffect(attempt) {
        phase = 0
        val began = System.currentTimeMillis()
        var ok = false
        for (i in 0 until 6) {
            ok = load()
            if (ok) break
            delay(1200)
        }
        // Keep the loading state visible briefly so it doesn't flicker.
        val shown = System.currentTimeMillis() - began
        // This pads the loading phase to at least 500 ms. For example, a load that succeeds after
        // 200 ms waits 300 ms more.
        if (shown < 500) delay(500 - shown)
        phase = if (ok) 1 else 2
    }

    // Pre-fill the saved Go key for OpenCode providers.
    LaunchedEffect(pick) {
        // Fills in the saved key only while the field is blank, so text the user typed is not
        // overwritten.
        if (key.isBlank() && pick?.startsWith("opencode") == true) {
            // Nothing is filled in when the store has no saved key.
            app.store.goKey.value?.let { key = it }
        }
    }

    Surface(shape = RoundedCornerShape(18.dp), color = cs.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
        // Each phase change fades the new content in over 320 ms while the old one fades out over
        // 160 ms.
        AnimatedContent(
            targetState = phase,
            transitionSpec = { fadeIn(tween(320)) togetherWith fadeOut(tween(160)) },
            label = "providers"
        ) { p ->
            when (p) {
                0 -> Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Loading providers…", color = cs.onSurfaceVariant)
                }
                2 -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This shows the last exception message from load, or a fixed text when the
                    // exception had no message.
                    Text(error ?: "Couldn't reach the server.", color = cs.error)
                    // Incrementing attempt re-runs the effect, which puts the card back into the
                    // loading phase.
                    TextButton(onClick = { attempt++ }) { Text("Try again") }
                }
                else -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // id is a snapshot of pick for this composition, and the save click below uses
                    // it.
                    val id = pick
                    // The button shows the catalog name, falling back to the raw id, then to
                    // "Choose a provider" when nothing is picked.
                    val name = catalog.firstOrNull { it.first == id }?.second ?: id ?: "Choose a provider"
                    Box {
                        OutlinedButton(onClick = { menu = true }, modifier = Modifier.fillMaxWidth()) { Text(name) }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Choosing an item clears any typed key and sets the field label.
                            // Connected providers are marked with a leading dot.
                            catalog.forEach { (pid, pname) ->
                                DropdownMenuItem(
                                    text = { Text(if (pid in connected) "● $pname" else pname) },
                                    onClick = { pick = pid; keyLabel = "$pname key"; key = ""; menu = false }
                                )
                            }
                        }
                    }
                    // A connected provider shows the saved note until "Replace key" switches to
                    // the entry field.
                    if (id != null && id in connected && !replace) {
                        Text("Key saved for $name", color = cs.primary, style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = { replace = true }) { Text("Replace key") }
                    } else {
                        OutlinedTextField(
                            value = key,
                            onValueChange = { key = it },
                            label = { Text(keyLabel.ifEmpty { "API key" }) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth()
                        )
                        // error shows both load failures and failures from the save below.
                        error?.let { Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall) }
                        Button(
                            onClick = {
                                if (id != null) {
                                    saving = true
                                    scope.launch {
                                        try {
                                            // The key is trimmed before sending. On success, only
                                            // the local connected set is updated; the catalog is
                                            // not reloaded.
                                            app.api.setProviderKey(id, key.trim())
                                            connected = connected + id
                                            key = ""
                                            replace = false
                                            error = null
                                            onDone("$name key saved")
                                        } catch (e: Exception) {
                                            error = e.message
                                        } finally {
                                            // finally re-enables the button whether the save
                                            // succeeded or threw.
                                            saving = false
                                        }
                                    }
                                }
                            },
                            enabled = id != null && key.isNotBlank() && !saving,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (saving) "Saving…" else "Save key") }
                    }
                }
            }
        }
    }
}
