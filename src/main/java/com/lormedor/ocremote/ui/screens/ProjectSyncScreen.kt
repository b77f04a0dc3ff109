/*
 * Shows the projects already kept the same between this phone and a linked computer, and lets the
 * user bring another one over. On first composition it loads the synced list, then asks the cloud
 * for linked computers and picks one. Picking a computer fetches its project folders, and folders
 * already synced from it are filtered out. A folder is brought over only after the user confirms
 * it in a dialog, which calls bring. Stopping a synced row goes through its own dialog to
 * unlinkSyncedProject. Progress is shown in the bringing row, and results or errors in the
 * snackbar.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.data.ProjectSync
import com.lormedor.ocremote.data.SyncedProject
import com.lormedor.ocremote.data.bringProject
import com.lormedor.ocremote.data.unlinkSyncedProject

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.lormedor.ocremote.ui.components.SectionLabel
import com.lormedor.ocremote.ui.theme.OC

/**
 * Project sync: pick one of your projects off the computer, and it appears on this phone too.
 * From then on both sides are kept the same.
 *
 * The top half of this screen is the list of what IS being kept the same. The bottom half is
 * what the computer has that you could bring over.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectSyncScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val app = App.instance
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Both come from ProjectSync flows, so the rows recompose whenever the synced list or the busy
    // map changes, even when the change comes from somewhere other than this screen.
    val synced by ProjectSync.projects.collectAsState()
    val busy by ProjectSync.busy.collectAsState()
    // null means the computers are still loading, while an empty list means the load finished with
    // none linked; the when block below relies on this difference.
    var computers by remember { mutableStateOf<List<LinkedComputer>?>(null) }
    var chosen by remember { mutableStateOf<LinkedComputer?>(null) }
    // null while the chosen computer's list is being fetched, and emptyList() after a failed
    // fetch, so the loading row and the table never show at once.
    var theirs by remember { mutableStateOf<List<String>?>(null) }   // projects on that computer
    var loadError by remember { mutableStateOf<String?>(null) }
    var typed by remember { mutableStateOf("") }
    // A non-null value also disables every Bring button, so only one copy runs at a time.
    var bringing by remember { mutableStateOf<String?>(null) }       // progress text while bringing one over
    // Path waiting for confirmation; while it is non-null the bring dialog is shown.
    var confirming by remember { mutableStateOf<String?>(null) }
    var stopping by remember { mutableStateOf<SyncedProject?>(null) }

    // Load the synced list and the computers.
    LaunchedEffect(Unit) {
        // Called before the computer list is requested, outside the try below.
        ProjectSync.load()
        try {
            val list = app.cloud.computers()
            computers = list
            // Prefers the computer held in the store if it is online, otherwise the first online
            // one. If none is online, chosen stays null and the hint row shows.
            chosen = list.firstOrNull { it.id == app.store.computer.value?.id && it.online }
                ?: list.firstOrNull { it.online }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the load instead of showing a
            // cancellation as an error.
            throw e
        } catch (e: Exception) {
            // With computers still null, this error makes the when below fall through to
            // ComputersProblem instead of the loading row.
            loadError = e.message ?: "Couldn't list your computers"
        }
    }

    // The computer's project list belongs to `chosen`: forget the previous one's the moment it
    // is picked, so two computers' projects can never sit in the same list.
    LaunchedEffect(chosen) {
        // A null chosen leaves theirs and loadError untouched.
        val c = chosen ?: return@LaunchedEffect
        // The old list and error are cleared before the fetch, so the loading row shows instead of
        // the previous computer's projects.
        theirs = null
        loadError = null
        // runCatching also catches CancellationException, which is why onFailure rethrows it
        // before recording an error.
        runCatching { ProjectSync.computerProjects(c) }
            .onSuccess { theirs = it }
            // Picking another computer cancels this fetch, which is no load error.
            .onFailure { if (it is CancellationException) throw it; loadError = it.message ?: "Couldn't list its projects"; theirs = emptyList() }
    }

    // Does nothing when no computer is chosen. The coroutine runs in the screen's scope, so it is
    // cancelled if the screen leaves composition. The progress callback replaces the bringing text
    // with each step.
    fun bring(dir: String) {
        val c = chosen ?: return
        scope.launch {
            bringing = "Starting…"
            try {
                val p = ProjectSync.bringProject(c, dir) { bringing = it }
                snack.showSnackbar("${p.name} is on the phone too — ${p.phoneDir}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                snack.showSnackbar(e.message ?: "Couldn't bring it over")
            } finally {
                // Cleared on success, failure and cancellation alike, so the Bring buttons are
                // enabled again in every case.
                bringing = null
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(cs) },
                navigationIcon = { TopBarNavigation(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
            )
        },
        snackbarHost = { SnackbarHost(hostState = snack) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // What this is, said once at the top.
            item { SyncHeader(cs = cs) }

            // Only informs the user: the Bring buttons below are not disabled when the engine is
            // missing.
            if (!app.local.installed) {
                item { InstallNotice(cs = cs) }
            }

            // ---- What is being kept the same ----
            if (synced.isNotEmpty()) item { ProjectsHeading() }
            // Keyed by id so each row keeps its state when the synced list changes order.
            items(synced, key = { it.id }) { p ->
                SyncedProjectRow(
                    p = p,
                    cs = cs,
                    busy = busy,
                    onOpen = onOpen,
                    scope = scope,
                    snack = snack,
                    onStop = { stopping = p },
                )
            }
            item { ProjectsFooter() }

            // ---- Bring another project over ----
            when {
                // Still loading: there is neither a result nor an error yet.
                computers == null && loadError == null -> {
                    item { ComputersLoading() }
                }

                // Reached on a load error (list still null) or on an empty list. ComputersProblem
                // shows the error text, or the "no computer linked" text when there is no error.
                computers.isNullOrEmpty() -> {
                    item { ComputersProblem(cs = cs, loadError = loadError) }
                }

                else -> {
                    // The picker appears only with two or more computers, and offline ones are
                    // shown but disabled.
                    if (computers!!.size > 1) item { ComputerPicker(computers!!, chosen, onPick = { chosen = it }) }
                    val c = chosen
                    // chosen can be null only when no computer was online at load time, because
                    // offline chips cannot be picked.
                    if (c == null) {
                        item { PickComputerHint(cs = cs) }
                    } else {
                        // While one is being brought over, say so first.
                        bringing?.let { b -> item { BringingStatus(b) } }

                        // Loading the computer's list is its own moment — show it, not the table.
                        val list = theirs
                        if (list == null) {
                            item { LoadingTheirs(name = c.name, cs = cs) }
                        } else {
                            // A failed fetch leaves the list empty: say why above it.
                            loadError?.let { e -> item { ComputersProblem(cs = cs, loadError = e) } }
                            // Normalised paths of the projects already synced from this computer.
                            // For example, "C:\Work\App" and "c:/work/app" both become
                            // "c:/work/app", so that folder drops out of the list.
                            val mine = synced
                                .filter { it.computerId == c.id }
                                .map { it.pcDir.replace('\\', '/').lowercase() }
                                .toSet()
                            val others = list.filter {
                                it.replace('\\', '/').lowercase() !in mine
                            }
                            // Keys are prefixed with "pc:" to keep them apart from the synced
                            // rows' id keys in the same LazyColumn.
                            items(others, key = { "pc:$it" }) { dir ->
                                TheirProjectRow(
                                    dir = dir,
                                    cs = cs,
                                    busy = bringing != null,
                                    onBring = { confirming = dir },
                                )
                            }
                            // Lets the user type a folder that the computer did not list. The text
                            // is trimmed only when confirming, and the field is not cleared
                            // afterwards.
                            item {
                                AddProjectRow(
                                    typed = typed,
                                    onTyped = { typed = it },
                                    busy = bringing != null,
                                    onGo = { confirming = typed.trim() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // --- confirmations ---
    confirming?.let { dir ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            confirmButton = {
                TextButton(onClick = { confirming = null; bring(dir) }) { BringButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { CancelButtonLabel() } },
            title = { BringConfirmTitle() },
            text = { Text("$dir and its chats are copied to this phone, and then kept the same on both while both are on. Packages it installs (node_modules, vendor…) are not copied — the agent installs them on the phone when needed.") },
        )
    }
    // The dialog is closed before the unlink is launched, so the unlink runs in the screen's scope
    // with no dialog left open.
    stopping?.let { p ->
        AlertDialog(
            onDismissRequest = { stopping = null },
            confirmButton = {
                TextButton(onClick = {
                    stopping = null
                    scope.launch { unlinkSyncedProject(p) }
                }) { StopButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { stopping = null }) { KeepButtonLabel() } },
            title = { Text("Stop keeping ${p.name} the same?") },
            text = { Text("Nothing is deleted: the files and chats stay on the phone (${p.phoneDir}) and on ${p.computerName}, they just stop following each other.") },
        )
    }
}

// Rough, human-readable age of a timestamp in milliseconds.
internal fun ago(t: Long): String {
    // Integer division truncates, so 7199 s gives "1 h ago" and 172799 s gives "1 days ago". A
    // timestamp in the future gives a negative s, which shows as "just now".
    val s = (System.currentTimeMillis() - t) / 1000
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60} min ago"
        s < 86400 -> "${s / 3600} h ago"
        else -> "${s / 86400} days ago"
    }
}

@Composable
private fun TopBarTitle(cs: ColorScheme) = Text("Projects on both", color = cs.onSurface)

@Composable
private fun TopBarNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
}

@Composable
private fun SyncHeader(cs: ColorScheme) = Text(
    "Bring a project from your computer onto this phone. From then on its files and chats are kept the same on both while both are on.",
    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
)

/**
 * Uses a warning background to set it apart from the ordinary cards.
 */
@Composable
private fun InstallNotice(cs: ColorScheme) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = OC.extra.warnBg) {
    Text(
        "The phone engine is not installed yet. Install it first (Connections → This phone), then bring projects over.",
        Modifier.padding(14.dp), color = cs.onSurface, style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ProjectsHeading() = SectionLabel("Kept the same")

/**
 * The busy map, scope and snackbar are passed through so the card can start its own actions and
 * report on them. Stop only sets the screen's stopping state, which opens the confirmation dialog.
 */
@Composable
private fun SyncedProjectRow(
    p: SyncedProject,
    cs: ColorScheme,
    busy: Map<String, String>,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    onStop: () -> Unit,
) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), color = cs.surfaceContainer) {
    // SyncedProjectCard returns a composable function, and it is invoked here at once inside the
    // Surface.
    SyncedProjectCard(p, cs, busy, onOpen, scope, snack, onStop)()
}

@Composable
private fun ProjectsFooter() = SectionLabel("Bring one over from your computer")

/**
 * Spinner row shared by the computers-loading, fetching and bringing states.
 */
@Composable
private fun Waiting(text: String) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    Text(text, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun ComputersLoading() = Waiting("Looking for your computers…")

/**
 * The error colour is used only when there is a message. Otherwise this is the neutral "no
 * computer linked" text.
 */
@Composable
private fun ComputersProblem(cs: ColorScheme, loadError: String?) = Text(
    loadError ?: "No computer is linked to your account yet. Install PocketCrew on the computer and sign in there with the same account.",
    color = if (loadError != null) cs.error else cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
)

/**
 * Selection compares ids rather than instances, so a chip stays selected even if it is given
 * another object for the same computer.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ComputerPicker(computers: List<LinkedComputer>, chosen: LinkedComputer?, onPick: (LinkedComputer) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Offline computers get " · off" after their name and cannot be selected.
        computers.forEach { c ->
            FilterChip(
                selected = c.id == chosen?.id, onClick = { onPick(c) }, enabled = c.online,
                label = { Text(c.name + if (c.online) "" else " · off") },
            )
        }
    }

@Composable
private fun PickComputerHint(cs: ColorScheme) = Text(
    "None of your computers is on. Turn one on to bring its projects over.",
    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
)

@Composable
private fun BringingStatus(text: String) = Waiting(text)

@Composable
private fun LoadingTheirs(name: String, cs: ColorScheme) = Waiting("Asking $name for its projects…")

/**
 * Long paths are cut to one line with an ellipsis. The button only asks for confirmation and is
 * disabled while a bring is running.
 */
@Composable
private fun TheirProjectRow(dir: String, cs: ColorScheme, busy: Boolean, onBring: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Rounded.Folder, null, tint = cs.primary)
        Text(dir, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = onBring, enabled = !busy) { Text("Bring over") }
    }

@Composable
private fun AddProjectRow(typed: String, onTyped: (String) -> Unit, busy: Boolean, onGo: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            typed, onTyped, Modifier.weight(1f), singleLine = true,
            placeholder = { Text("Another folder: its full path there") },
        )
        // Enabled only with non-blank text and no bring in progress, so an empty path never
        // reaches the confirmation dialog.
        TextButton(onClick = onGo, enabled = !busy && typed.isNotBlank()) { Text("Bring") }
    }

/**
 * Fixed labels for the confirmation dialogs, kept apart so the dialog code stays short.
 */
@Composable
private fun BringButtonLabel() = Text("Bring it over")

@Composable
private fun CancelButtonLabel() = Text("Cancel")

@Composable
private fun BringConfirmTitle() = Text("Bring this project to the phone?")

@Composable
private fun StopButtonLabel() = Text("Stop")

@Composable
private fun KeepButtonLabel() = Text("Keep them the same")
