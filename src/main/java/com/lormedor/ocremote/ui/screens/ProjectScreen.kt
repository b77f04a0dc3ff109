/*
 * Renders one project's screen from the shared app state: the top-level sessions whose directory
 * is the project directory or lies below it, newest first. On entry it checks whether the
 * directory is isolated and refreshes its sessions, then loads the directory's metadata. The
 * floating button opens the launch sheet, which either creates an empty session or reports the
 * sessions it launched. A session's menu hands over to a rename or delete dialog by setting that
 * dialog's nullable holder and clearing its own. Every server action runs in the screen's
 * coroutine scope and reports failure through the snackbar.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.data.baseName
import com.lormedor.ocremote.data.isUnder
import com.lormedor.ocremote.data.samePath
import com.lormedor.ocremote.ui.components.LaunchSheet
import com.lormedor.ocremote.ui.components.prettyPath
import kotlinx.coroutines.launch

/**
 * A project: its sessions, newest first. The FAB opens the launch sheet;
 * a session's menu offers rename and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(
    directory: String,
    onBack: () -> Unit,
    onSession: (String) -> Unit,
    onFiles: () -> Unit,
    onActivity: () -> Unit = {},
    onAgents: () -> Unit = {},
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state, and any emission recomposes the screen.
    val st = App.instance.state
    val allSessions by st.sessions.collectAsStateWithLifecycle()
    val statuses by st.statuses.collectAsStateWithLifecycle()
    val permissions by st.permissions.collectAsStateWithLifecycle()
    val questions by st.questions.collectAsStateWithLifecycle()
    val projects by st.projects.collectAsStateWithLifecycle()
    val home by st.homeDir.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Starts true and is cleared only after the first refreshDir attempt finishes, whether it
    // succeeds or fails.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<SessionInfo?>(null) }
    var renameFor by remember { mutableStateOf<SessionInfo?>(null) }
    var deleteFor by remember { mutableStateOf<SessionInfo?>(null) }
    var launching by remember { mutableStateOf(false) }
    // Keyed on directory, so it resets to null (not yet known) when the directory changes and
    // stays null until isIsolated returns.
    var isolated by remember(directory) { mutableStateOf<Boolean?>(null) }
    var isolating by remember { mutableStateOf(false) }
    // True for the filesystem root or for the home directory; with a null home only "/" counts,
    // unless samePath treats null otherwise.
    val atHome = directory == "/" || samePath(directory, home)

    // These are two separate effects, so the isolation check and the refresh run side by side, and
    // both restart when the directory changes.
    LaunchedEffect(directory) { isolated = st.isIsolated(directory) }
    LaunchedEffect(directory) {
        // A failed refresh shows its message but still clears loading, and loadMeta runs after the
        // refresh either way.
        runCatching { st.refreshDir(directory) }.onFailure {
            snackbar.showSnackbar(it.message ?: "Couldn't load sessions")
        }
        loading = false
        st.loadMeta(directory)
    }

    // The project is matched by exact string equality, unlike the session filter below. When
    // nothing matches, the title falls back to the directory's base name.
    val project = projects.firstOrNull { it.dir == directory }
    val title = project?.name ?: baseName(directory)
    // A null parentId keeps only root sessions. The path tests also admit subdirectories: for
    // directory /a/b, a session in /a/b/c is listed but one in /a is not. Sessions are sorted by
    // their updated value, largest first.
    val sessions: List<SessionInfo> = allSessions.values
        .filter { it.parentId == null && (samePath(it.directory, directory) || isUnder(it.directory, directory)) }
        .sortedByDescending { it.updated }

    // Sessions waiting on the user (a permission or a question).
    val pendingIds =
        (permissions.values.map { it.sessionId } + questions.values.map { it.sessionId }).toSet()

    // Sets creating so the floating button ignores clicks until the request ends. On success it
    // navigates to the new session's id, and finally clears the flag on success and failure alike.
    fun newSession() {
        creating = true
        scope.launch {
            try {
                val s = st.createSession(directory)
                onSession(s.id)
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "Couldn't create a session")
            } finally {
                creating = false
            }
        }
    }

    // The top bar, the snackbar host and the floating button all sit on the same scaffold, and the
    // session list fills its padded body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProjectTitle(title, directory, home) },
                navigationIcon = { BackIcon(onBack) },
                actions = {
                    ProjectActions(onAgents = onAgents, onActivity = onActivity, onFiles = onFiles)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { if (!creating) launching = true },
                icon = { NewSessionIcon(creating) },
                text = { NewSessionLabel() },
            )
        },
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                scope.launch {
                    // Unlike the initial load, errors from pull-to-refresh are swallowed without a
                    // snackbar. The indicator is cleared in both cases.
                    runCatching { st.refreshDir(directory) }
                    refreshing = false
                }
            },
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) {
            // SessionList gets setters for the menu and the isolating flag, plus the snackbar, so
            // the list can start these actions itself.
            SessionList(
                list = sessions,
                waiting = pendingIds,
                statuses = statuses,
                isolated = isolated,
                isolating = isolating,
                atHome = atHome,
                loading = loading,
                onSession = onSession,
                onMenu = { menuFor = it },
                onIsolate = { isolating = it },
                snack = snackbar,
                directory = directory,
            )
        }
    }

    // When exactly one session is launched, the screen opens it directly. Any other count,
    // including zero, goes to the activity view.
    if (launching) {
        LaunchSheet(
            dir = directory,
            onDismiss = { launching = false },
            onEmptySession = {
                launching = false
                newSession()
            },
            onLaunched = { list ->
                launching = false
                if (list.size == 1) onSession(list[0].id) else onActivity()
            },
            onError = { msg -> scope.launch { snackbar.showSnackbar(msg) } },
        )
    }

    // Per-session menu as a bottom sheet: rename or delete.
    menuFor?.let { s ->
        ModalBottomSheet(onDismissRequest = { menuFor = null }) {
            // The sheet's header repeats the chosen session's title so the two actions are clearly
            // tied to it.
            Text(
                s.title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // Sets the dialog holder before clearing menuFor, so the rename dialog takes over from
            // the sheet with the same session.
            TextButton(
                onClick = { renameFor = s; menuFor = null },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            ) { RenameLabel() }
            TextButton(
                onClick = { deleteFor = s; menuFor = null },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 0.dp).padding(bottom = 24.dp),
            ) { DeleteLabel() }
        }
    }

    // The draft name is remembered per session id and seeded from the current title. Confirm stays
    // disabled while the draft is blank, for example "   ", and a value like "  x " is saved as
    // "x".
    renameFor?.let { s ->
        var name by remember(s.id) { mutableStateOf(s.title) }
        AlertDialog(
            onDismissRequest = { renameFor = null },
            title = { RenameLabel() },
            text = {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameFor = null
                        scope.launch {
                            // The dialog closes before the request is sent. A failure shows a
                            // fixed message and drops the exception's own text.
                            runCatching { st.renameSession(s.id, directory, name.trim()) }
                                .onFailure { snackbar.showSnackbar("Rename failed - check the connection") }
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { RenameConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { renameFor = null }) { CancelLabel() } },
        )
    }

    // There is no second check after this dialog; confirming sends the delete request straight
    // away.
    deleteFor?.let { s ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            title = { DeleteLabel() },
            text = { Text("\"${s.title}\" and its history will be removed from the server. Files already changed stay as they are.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteFor = null
                        scope.launch {
                            // As with rename, the dialog is already closed, and only a failure
                            // produces any feedback here.
                            runCatching { st.deleteSession(s.id, directory) }
                                .onFailure { snackbar.showSnackbar("Delete failed - check the connection") }
                        }
                    },
                ) { DeleteConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { deleteFor = null }) { CancelLabel() } },
        )
    }
}

/**
 * Shows the project name above the directory path, which prettyPath formats relative to home. Both
 * lines are limited to one line and end in an ellipsis when too long.
 */
@Composable
private fun ProjectTitle(title: String, directory: String, home: String?) {
    Column {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            directory.prettyPath(home), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun BackIcon(onBack: () -> Unit) {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
}

@Composable
private fun ProjectActions(onAgents: () -> Unit, onActivity: () -> Unit, onFiles: () -> Unit) {
    // Each button only forwards its click to the callback; Agents and Activity default to no-ops
    // in ProjectScreen.
    IconButton(onClick = onAgents) { Icon(Icons.Rounded.SmartToy, "Agents") }
    IconButton(onClick = onActivity) { Icon(Icons.Rounded.History, "Activity") }
    IconButton(onClick = onFiles) { Icon(Icons.Rounded.Folder, "Files") }
}

@Composable
private fun NewSessionIcon(creating: Boolean) {
    // The spinner is sized to fit the icon slot and is shown for as long as a session is being
    // created.
    if (creating) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Icon(Icons.Rounded.Add, null)
}

@Composable
private fun NewSessionLabel() = Text("New chat")

@Composable
private fun RenameLabel() = Text("Rename chat")

@Composable
private fun DeleteLabel() = Text("Delete chat")

@Composable
private fun RenameConfirmLabel() = Text("Save")

@Composable
private fun CancelLabel() = Text("Cancel")

/**
 * The error color marks the delete confirmation as a destructive action.
 */
@Composable
private fun DeleteConfirmLabel() = Text("Delete", color = MaterialTheme.colorScheme.error)
