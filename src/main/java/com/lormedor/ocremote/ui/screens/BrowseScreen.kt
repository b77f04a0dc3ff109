/*
 * Shows a folder-only browser of the server below its home directory, where the user can walk down
 * and up, type a path, open a folder or create a new one. The `rel` path, kept relative to the
 * resolved home, keys a listing effect; the `reload` counter re-runs both the home lookup and the
 * listing. Every open goes through `tryOpen`, which asks the shared app state whether the folder
 * is isolated and, only when the answer is false, parks it in `confirmOpen` so the isolate dialog
 * appears. The create dialog asks the app state to make the folder and opens the path it returns.
 * Both dialogs guard their buttons with a `spinning` flag while their coroutine runs.
 */
package com.lormedor.ocremote.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Launch
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.FileNode
import com.lormedor.ocremote.data.joinPath
import com.lormedor.ocremote.data.samePath
import com.lormedor.ocremote.ui.components.EmptyState
import com.lormedor.ocremote.ui.components.prettyPath
import kotlinx.coroutines.launch

/**
 * A folder-only file browser rooted at the server's home directory, for
 * picking or creating a project.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowseScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val app = App.instance
    // Lifecycle-aware read of the shared home directory, which seeds `resolvedHome` when this
    // screen first composes.
    val home by app.state.homeDir.collectAsStateWithLifecycle()

    // Seeded from the shared home dir; looked up from the server if still unknown.
    var resolvedHome by remember { mutableStateOf(home) }

    // Current folder, relative to home ("" == home itself).
    var rel by rememberSaveable { mutableStateOf("") }
    // Null means a listing is in flight and a list means it has loaded; the listing effect resets
    // it to null before each fetch.
    var nodes by remember { mutableStateOf<List<FileNode>?>(null) }
    // Set by either effect; while non-null it takes priority over every other body state and shows
    // the Retry view.
    var error by remember { mutableStateOf<String?>(null) }
    var showHidden by rememberSaveable { mutableStateOf(false) }
    // Text of the "Go to path" field; kept across recreation like `rel`.
    var typed by rememberSaveable { mutableStateOf("") }
    // Counter used only as an effect key: Retry and a failed create increment it, which re-runs
    // the home lookup and the listing.
    var reload by remember { mutableIntStateOf(0) }
    // While true, and once `absolute` is known, the new-folder dialog is composed.
    var creating by remember { mutableStateOf(false) }
    // Path waiting for the user's isolate decision; a non-null value shows the isolate dialog.
    var confirmOpen by remember { mutableStateOf<String?>(null) }
    // Only whether this is null is read here, to disable Open and show its spinner; the message
    // text itself is not displayed.
    var isolateBusy by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Opens [dir] straight away when it is "/" or the home folder; anything else
    // is checked first and, if it isn't isolated yet, the isolate dialog is shown.
    fun tryOpen(dir: String) {
        // `samePath` is used rather than `==`, so the home folder counts even when written
        // differently, as far as `samePath` allows; "/" is also exempt from the check.
        if (dir != "/" && !samePath(dir, resolvedHome)) {
            isolateBusy = "Checking folder…"
            // The isolation check suspends, so it runs on the screen's scope; only a result of
            // false asks the user, and any other result opens the folder directly.
            scope.launch {
                val isolated = app.state.isIsolated(dir)
                // Cleared before acting on the result, so Open is enabled again whether the dialog
                // shows or the screen moves on.
                isolateBusy = null
                when (isolated) {
                    false -> confirmOpen = dir
                    else -> onOpen(dir)
                }
            }
            // Returns because the coroutine decides the outcome later; falling through would open
            // the folder before the check finishes.
            return
        }
        onOpen(dir)
    }

    // Resolve the home directory if unknown, and share it.
    LaunchedEffect(reload) {
        // A failed lookup sets the error, whose Retry bumps reload, and this effect tries again.
        if (resolvedHome == null) {
            error = null
            // A thrown error becomes the shown message and leaves the home null; if `path()` gives
            // null without throwing, both stay null.
            resolvedHome = runCatching { app.api.path()?.home }.onFailure { error = it.message ?: "Couldn't find the home folder" }.getOrNull()
        }
        // Publishes the resolved home into shared state so later visits start with it already
        // known.
        if (resolvedHome != null) app.state.homeDir.value = resolvedHome
    }

    // Only intercept system-back while inside a sub-folder.
    BackHandler(enabled = rel.isNotEmpty()) {
        // Drops the last segment, and the "" default turns a single segment into home: "src/main"
        // becomes "src", and "src" becomes "".
        rel = rel.substringBeforeLast('/', "")
    }

    // Local copy so the effect below can key on it and the code can smart-cast it.
    val homeDir: String? = resolvedHome

    // Fetch the listing whenever the home dir, path or refresh trigger changes.
    LaunchedEffect(homeDir, rel, reload) {
        // Nothing can be listed until the home lookup has succeeded; the effect re-runs when
        // `homeDir` changes.
        if (homeDir == null) return@LaunchedEffect
        // Resetting both fields first makes the body show the spinner, not a stale list or old
        // error, during the fetch.
        nodes = null
        error = null
        try {
            // Only directories are kept, sorted without regard to case, so "Zeta" and "alpha" list
            // as alpha, then Zeta.
            nodes = app.api.files(homeDir, rel).filter { it.isDir }.sortedBy { it.name.lowercase() }
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Absolute path of the folder being browsed: `rel` "" gives the home itself, and `rel` "src"
    // gives `joinPath(home, "src")`; null until home resolves.
    val absolute: String? = homeDir?.let { h ->
        if (rel.isEmpty()) h else joinPath(h, rel)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        prettyPath(absolute, homeDir),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                        ),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (rel.isNotEmpty()) rel = rel.substringBeforeLast('/', "") else onBack()
                    }) {
                        // Icon and label follow the same `rel` test as the click, so the button
                        // reads "Up" exactly when it goes up a level.
                        Icon(
                            if (rel.isNotEmpty()) Icons.Rounded.ArrowBack else Icons.Rounded.Close,
                            if (rel.isNotEmpty()) "Up" else "Cancel",
                        )
                    }
                },
                actions = {
                    // Back to the home folder from anywhere below it.
                    if (rel.isNotEmpty()) {
                        // Resetting `rel` changes a key of the listing effect, which fetches the
                        // home folder again.
                        IconButton(onClick = { rel = "" }) {
                            Icon(Icons.Rounded.Home, "Home")
                        }
                    }
                    IconButton(onClick = { creating = true }, enabled = absolute != null) {
                        // Disabled until `absolute` is known, because the dialog needs it as the
                        // parent folder.
                        Icon(Icons.Rounded.CreateNewFolder, "New folder")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                // IME padding keeps the path field and Open button above the on-screen keyboard.
                Row(
                    modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.ime)
                        .navigationBarsPadding().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A typed path goes to `tryOpen` as written after trimming; it is not resolved
                    // against the folder being browsed.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Go to path…") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go, keyboardType = KeyboardType.Uri),
                        keyboardActions = KeyboardActions(onGo = {
                            val t = typed.trim()
                            if (t.isNotEmpty()) tryOpen(t)
                        }),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Disabled with progress while the isolation check runs, so a
                    // second tap can't open the folder again.
                    val busy = isolateBusy != null
                    // An empty field opens the folder being browsed.
                    val target = typed.trim().ifEmpty { absolute }
                    // Example: a field holding only spaces trims to "", so `target` falls back to
                    // `absolute` and Open opens the current folder.
                    Button(
                        enabled = !busy && target != null,
                        onClick = {
                            target?.let { tryOpen(it) }
                        },
                        modifier = Modifier.padding(start = 4.dp).heightIn(min = 52.dp).widthIn(min = 88.dp),
                    ) {
                        // Progress spinner in place of the label while the isolation check runs.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            Icon(Icons.Rounded.Launch, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Open")
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        // Hidden folders (name starts with '.') are hidden by default.
        val dirs = nodes?.filter { showHidden || !it.name.startsWith(".") }

        // The body shows exactly one state: loading home, error, loading listing, or the list.
        Box(Modifier.padding(padding).fillMaxSize(), Alignment.TopStart) {
            // Order matters: the error branch sits above the `dirs == null` test, so a failed
            // listing shows Retry rather than spinning forever.
            when {
                // No home yet and no error — still resolving where to start.
                homeDir == null && error == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // Retry increments `reload`, which re-runs the home lookup when home is still
                // unknown and then the listing.
                error != null -> EmptyState(
                    Icons.Rounded.FolderOff,
                    "Can't list this folder",
                    error ?: "",
                    Modifier.align(Alignment.Center),
                    action = {
                        Button(onClick = { reload++ }) { Text("Retry") }
                    },
                )
                // Home is known but the listing effect has not filled `nodes` yet.
                dirs == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                    // Toggle to reveal hidden dot-folders, at the top of the list.
                    item {
                        // The switch changes only the local filter on `nodes`, so no fetch happens
                        // when it flips.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.End,
                        ) {
                            Text("Hidden folders", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Switch(checked = showHidden, onCheckedChange = { showHidden = it })
                        }
                    }
                    // Also shown when every sub-folder is a hidden dot-folder and the switch is
                    // off.
                    if (dirs.isEmpty()) {
                        item {
                            Text("No sub-folders here", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                        }
                    }
                    // Rows are keyed by server path. A tap appends the name to `rel`, so `rel`
                    // "src" and a tap on "main" give "src/main", and a new listing is fetched.
                    items(dirs, key = { it.path }) { d ->
                        ListItem(
                            headlineContent = { Text(d.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.Monospace) },
                            leadingContent = { Icon(Icons.Rounded.Folder, null) },
                            modifier = Modifier.clickable { rel = if (rel.isEmpty()) d.name else joinPath(rel, d.name) },
                        )
                    }
                }
            }
        }
    }

    // Create a folder inside the current one.
    if (creating && absolute != null) {
        // Captured as a plain value so the create coroutine uses the folder the dialog was opened
        // in.
        val parent = absolute
        // These states are remembered inside the `if`, so closing the dialog drops them and the
        // next open starts with an empty name.
        var name by remember { mutableStateOf("") }
        // Isolation is on by default.
        var isolate by remember { mutableStateOf(true) }
        // True while the create call is running; it locks the inputs, dismissal and both buttons.
        var spinning by remember { mutableStateOf(false) }
        // Outside taps and back cannot close the dialog during a create.
        AlertDialog(
            onDismissRequest = { if (!spinning) creating = false },
            icon = { Icon(Icons.Rounded.CreateNewFolder, null) },
            title = { Text("New project") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "Inside ${prettyPath(parent, homeDir)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Every ".." is stripped as the user types, so "a..b" becomes "ab".
                    OutlinedTextField(
                        value = name,
                        // Client-side guard so '..' can't escape the parent folder.
                        onValueChange = { name = it.replace("..", "") },
                        enabled = !spinning,
                        label = { Text("Folder name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                    )
                    // The whole row toggles the checkbox, not just the box.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !spinning) { isolate = !isolate },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = isolate, onCheckedChange = { isolate = it }, enabled = !spinning)
                        Column(Modifier.weight(1f)) {
                            Text("Isolated project", style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "AI must ask before touching anything outside this folder",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                // Disabled + progress while working so Create can't fire twice.
                Button(
                    enabled = name.isNotBlank() && !spinning,
                    onClick = {
                        spinning = true
                        scope.launch {
                            // The name is trimmed, and any exception is captured so the dialog can
                            // report it instead of crashing the scope.
                            val res = runCatching { app.state.createFolder(parent, name.trim(), isolate) }
                            // Null when the call threw; a successful call can still give null or
                            // blank, which counts as failure below.
                            val child = res.getOrNull()
                            // Success needs a non-blank path. The server's path is opened rather
                            // than one built here.
                            if (!child.isNullOrBlank()) {
                                // The new folder is recorded via `markIsolated` and then opened
                                // directly through `onOpen`, not through `tryOpen`.
                                if (isolate) app.state.markIsolated(child)
                                creating = false
                                onOpen(child)
                            } else {
                                // `showSnackbar` suspends until the message is dismissed or times
                                // out, so the lines after it, and re-enabling Create, wait for
                                // that.
                                snack.showSnackbar(res.exceptionOrNull()?.message ?: "Failed to create folder")
                                // Refreshes the listing, since the screen stays on the same folder
                                // after a failed create.
                                reload++
                                spinning = false
                            }
                        }
                    },
                ) {
                    if (spinning) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    } else {
                        // The label reflects the checkbox, so the user sees whether isolation will
                        // be requested.
                        Text(if (isolate) "Create & isolate" else "Create")
                    }
                }
            },
            dismissButton = { TextButton(enabled = !spinning, onClick = { creating = false }) { Text("Cancel") } },
        )
    }

    // Opening a folder that isn't isolated yet: offer to isolate it first.
    confirmOpen?.let { dir ->
        var spinning by remember { mutableStateOf(false) }
        // Shown only for a folder whose isolation check returned false.
        AlertDialog(
            onDismissRequest = { if (!spinning) confirmOpen = null },
            icon = { Icon(Icons.Rounded.Lock, null) },
            title = { Text("Isolate this project?") },
            text = {
                Text(
                    "${prettyPath(dir, homeDir)} isn't a project yet, so the AI would treat the whole server as its workspace.\n\n" +
                    "Isolating makes it a project root (git init). The AI then has to ask you before it touches anything outside this folder."
                )
            },
            confirmButton = {
                Button(
                    enabled = !spinning,
                    onClick = {
                        spinning = true
                        scope.launch {
                            // The folder is recorded with `markIsolated` before the isolate call,
                            // and this happens whether or not that call succeeds.
                            app.state.markIsolated(dir)
                            // Failure is captured rather than thrown, so the folder still opens
                            // after the error is shown.
                            val inited = runCatching { app.state.isolate(dir) }
                            // Reset before the snackbar, so the dialog closes first.
                            spinning = false
                            confirmOpen = null
                            // `showSnackbar` suspends, so `onOpen` runs only after the error
                            // message goes away.
                            inited.exceptionOrNull()?.let { snack.showSnackbar(it.message ?: "Couldn't isolate this folder") }
                            onOpen(dir)
                        }
                    },
                ) {
                    // Spinner replaces the label while isolating; the button is disabled then, so
                    // isolate cannot run twice.
                    if (spinning) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    else Text("Isolate")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !spinning,
                    onClick = { confirmOpen = null; onOpen(dir) },
                ) { Text("Open without isolating") }
            },
        )
    }
}
