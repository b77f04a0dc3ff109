/*
 * Builds the app's start screen. HomeScreen collects the app's flows as Compose state and sorts
 * the top-level chats on this server into needs-you, working, pinned and recent groups. It sorts
 * the chats at other places into matching groups, then hands everything to HomeList inside a
 * pull-to-refresh box. The row builders below draw cards and chat rows. A long press on a chat
 * writes it and its place into menuFor, and a long press on a project writes removeProject; either
 * one opens a dialog at the end of HomeScreen. ProxyDialog edits a local copy of the stored proxy
 * and writes it only on Save.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.SharedPayload
import com.lormedor.ocremote.data.ElsewhereChat
import com.lormedor.ocremote.data.Elsewhere
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.GoUsage
import com.lormedor.ocremote.data.HiddenProjects
import com.lormedor.ocremote.data.Pins
import com.lormedor.ocremote.data.Place
import com.lormedor.ocremote.data.ProjectInfo
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.data.baseName
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.ui.components.GoUsageSheet
import com.lormedor.ocremote.ui.components.activityText
import kotlinx.coroutines.launch

/** Section titles of the home list; the first entry is the one shown. */
internal object HomeI18n {
    /**
     * Each title is a list with a single entry, so only index 0 exists.
     */
    val NEEDYOU = listOf("Needs you")
    val WORKING = listOf("Working")
    val PINNED = listOf("Pinned")
    val PROJECTS = listOf("Projects")
    val RECENT_SESSIONS = listOf("Recent sessions")
}

/** The folder holding [path], "" for a top-level folder. */
internal fun parentDir(path: String): String {
    // Trailing separators are trimmed first, so a path ending in a slash still yields its parent:
    // "/home/u/proj/" becomes "/home/u/proj", the last '/' is at index 7, and the result is
    // "/home/u".
    val p = path.trimEnd('/', '\\')
    // Both '/' and '\' count as separators and whichever comes last wins, so C:\a\b gives C:\a.
    val i = maxOf(p.lastIndexOf('/'), p.lastIndexOf('\\'))
    // An index of -1 (no separator) or 0 (a single leading separator, as in "/foo") gives "". So
    // does "/" alone, because trimming leaves an empty string.
    return if (i <= 0) "" else p.substring(0, i)
}

/**
 * The start screen: connection state, chats that need the user or are working, pinned chats,
 * projects, recent sessions and chats at the user's other places.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenProject: (String) -> Unit,
    onOpenSession: (String, String) -> Unit,
    onNavigateBrowser: () -> Unit,
    onNavigateSettings: () -> Unit,
    onNavigateActivity: () -> Unit,
    onNavigateAgentEditor: () -> Unit,
    onNavigateLocal: () -> Unit,
    onNavigateConnections: () -> Unit,
    onNavigateShared: () -> Unit,
    onNavigateRemote: () -> Unit,
) {
    val app = App.instance
    val st = app.state
    val scope = rememberCoroutineScope()
    // Values collected with by are unwrapped because the grouping below reads them directly. The
    // rest stay as State holders and are passed to HomeList and the row builders, which read
    // .value themselves. isLocal is whatever LocalRuntime.isLocalUrl returns for the configured
    // url, which may be null.
    val cfg = app.store.config.collectAsState()
    val isLocal = LocalRuntime.isLocalUrl(cfg.value?.url)
    val conn = app.events.state.collectAsState()
    val localServer = LocalServerService.state.collectAsState()
    val computer = app.store.computer.collectAsState()
    val lastError = app.events.lastError.collectAsState()
    val proxy = app.store.proxy.collectAsState()
    val goUsage = st.goUsage.collectAsState()
    val goKey = app.store.goKey.collectAsState()
    val shared = app.shared.collectAsState()
    val sessions by st.sessions.collectAsState()
    val statuses = st.statuses.collectAsState()
    val activity = st.activity.collectAsState()
    val permissions by st.permissions.collectAsState()
    val questions by st.questions.collectAsState()
    val projects = st.projects.collectAsState()
    val loaded = st.projectsLoaded.collectAsState()
    val hidden = HiddenProjects.all.collectAsState()
    val pins by Pins.ids.collectAsState()
    val elsewhere by Elsewhere.chats.collectAsState()
    val homeDir = st.homeDir.collectAsState()
    // derivedStateOf turns a missing home folder into "", so readers of home never see null.
    val home = remember { derivedStateOf { homeDir.value ?: "" } }
    // A plain set kept across recompositions by remember; adding to it triggers no recomposition.
    val seen = remember { mutableSetOf<Any>() }
    val proxySheet = remember { mutableStateOf(false) }
    val usageSheet = remember { mutableStateOf(false) }
    // Holds the chat and place whose long-press dialog is open, and null means no dialog.
    // removeProject works the same way for the hide-project dialog.
    val menuFor = remember { mutableStateOf<Pair<SessionInfo, Place>?>(null) }
    val removeProject = remember { mutableStateOf<ProjectInfo?>(null) }
    // Starts empty and is only passed on to HomeList here.
    val openGroups = remember { mutableStateOf(emptySet<String>()) }
    var refreshing by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }

    // Top-level chats, newest first; sub-agent sessions open from their parent.
    val top = sessions.values.filter { it.parentId == null }.sortedByDescending { it.updated }
    // A chat is waiting when any pending permission or question names it. The set holds each id
    // once, even when several requests are pending.
    val waitingIds = permissions.values.map { it.sessionId }.toSet() + questions.values.map { it.sessionId }
    // The groups are exclusive and checked in priority order: waiting, then working, then pinned,
    // then recent. A busy chat with a pending question lands only in needsYou.
    val needsYou = top.filter { it.id in waitingIds }
    // Both "busy" and "retry" count as working; any other status string, or none, does not.
    val working = top.filter { it.id !in waitingIds && (statuses.value[it.id] == "busy" || statuses.value[it.id] == "retry") }
    val pinnedHere = top.filter { it.id in pins && it !in needsYou && it !in working }
    // Recent takes the first ten of what is left, newest first since top is sorted. With 15 top
    // chats of which 2 wait, 1 works and 1 is pinned, 11 remain and 10 are kept.
    val recent = (top - needsYou.toSet() - working.toSet() - pinnedHere.toSet()).take(10)
    // Chats at other places split into four exclusive groups by the same priority, and every chat
    // matches exactly one of the four filters.
    val waitingElsewhere = elsewhere.filter { it.waiting }
    val workingElsewhere = elsewhere.filter { it.busy && !it.waiting }
    val pinnedElsewhere = elsewhere.filter { !it.busy && !it.waiting && it.session.id in pins }
    // Idle, unpinned chats elsewhere are grouped by place with no cap. groupBy keeps places in the
    // order their first chat appears.
    val restElsewhere = elsewhere.filter { !it.busy && !it.waiting && it.session.id !in pins }.groupBy { it.place }
    // Counts top-level chats per directory. A folder with no chats has no key, so readers default
    // to 0.
    val sessionCount = top.groupingBy { it.directory }.eachCount()
    val hereIcon = if (isLocal) Icons.Rounded.PhoneAndroid else Icons.Rounded.Computer
    // Hands Elsewhere.goTo the chat's place key and a lambda that opens the chat by id and
    // directory.
    val openElsewhere: (ElsewhereChat) -> Unit = { ec ->
        Elsewhere.goTo(app, ec.place.key) { onOpenSession(ec.session.id, ec.session.directory) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { HomeStatusContent(isLocal, conn, computer, cfg) },
                actions = {
                    IconButton(onClick = onNavigateActivity) { Icon(Icons.Rounded.Timeline, "Activity") }
                    IconButton(onClick = onNavigateBrowser) { Icon(Icons.Rounded.Add, "Open project") }
                    IconButton(onClick = onNavigateSettings) { Icon(Icons.Rounded.Settings, "Settings") }
                    Box {
                        // Every menu item sets more to false before acting, so the menu closes
                        // whatever the action does.
                        IconButton(onClick = { more = true }) { Icon(Icons.Rounded.MoreVert, "More") }
                        DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                            DropdownMenuItem(text = { Text("Agents") }, onClick = { more = false; onNavigateAgentEditor() })
                            DropdownMenuItem(text = { Text("This phone") }, onClick = { more = false; onNavigateLocal() })
                            DropdownMenuItem(text = { Text("Shared files") }, onClick = { more = false; onNavigateShared() })
                            DropdownMenuItem(text = { Text("Remote control") }, onClick = { more = false; onNavigateRemote() })
                            // These last three items navigate by writing a route name to
                            // app.openRoute instead of calling a callback.
                            DropdownMenuItem(text = { Text("Designs") }, onClick = { more = false; app.openRoute.value = "designs" })
                            DropdownMenuItem(text = { Text("Projects on both") }, onClick = { more = false; app.openRoute.value = "psync" })
                            DropdownMenuItem(text = { Text("Claude Code sessions") }, onClick = { more = false; app.openRoute.value = "claude" })
                        }
                    }
                },
            )
        },
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                Elsewhere.refresh()
                scope.launch { runCatching { st.refreshAll() }; refreshing = false }
            },
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // The onRefresh above sets refreshing first and wraps refreshAll in runCatching inside
            // the launched coroutine, so refreshing returns to false even when the refresh throws.
            // menuFor and removeProject are passed down because the row builders in this file
            // write them on long press, which opens the dialogs below.
            HomeList(
                isLocal, conn, localServer, onNavigateLocal, computer, app, lastError, proxy, scope, st,
                goUsage, goKey, onNavigateConnections, shared, needsYou, waitingElsewhere, hereIcon, onOpenSession,
                openElsewhere, working, workingElsewhere, activity, pinnedHere, pinnedElsewhere, projects, loaded,
                sessionCount, hidden, top, statuses, seen, home, onOpenProject, recent, restElsewhere,
                proxySheet, usageSheet, menuFor, removeProject, openGroups,
            )
        }
    }

    // The sheets are drawn outside the Scaffold, each while its flag is true, and dismissing
    // resets the flag.
    if (usageSheet.value) GoUsageSheet(onDismiss = { usageSheet.value = false })
    if (proxySheet.value) ProxyDialog(onDismiss = { proxySheet.value = false })

    // Rows on this server carry the HERE place, so the key "here" tells them apart from chats
    // elsewhere. Only those rows show just the folder name and offer Delete.
    menuFor.value?.let { (s, place) ->
        val here = place.key == "here"
        // Pin and Delete both clear menuFor, closing the dialog. The delete runs in the screen's
        // scope, and runCatching discards any failure.
        AlertDialog(
            onDismissRequest = { menuFor.value = null },
            title = { Text(s.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = { Text(if (here) baseName(s.directory) else "${place.name} · ${baseName(s.directory)}") },
            confirmButton = {
                TextButton(onClick = { Pins.toggle(s.id); menuFor.value = null }) {
                    // pins is read during composition, so a pinned chat shows Unpin and
                    // Pins.toggle flips it.
                    Text(if (s.id in pins) "Unpin" else "Pin")
                }
            },
            dismissButton = {
                if (here) TextButton(onClick = {
                    menuFor.value = null
                    scope.launch { runCatching { st.deleteSession(s.id, s.directory) } }
                }) { Text("Delete") }
            },
        )
    }

    // Hide passes the folder and its current top-level chat count, 0 when it has none, then closes
    // the dialog. Cancel and outside taps only close it.
    removeProject.value?.let { p ->
        AlertDialog(
            onDismissRequest = { removeProject.value = null },
            title = { Text("Hide ${baseName(p.dir)}?") },
            text = { Text("The project leaves this list until it gets a new chat. Nothing is deleted.") },
            confirmButton = {
                TextButton(onClick = { HiddenProjects.hide(p.dir, sessionCount[p.dir] ?: 0); removeProject.value = null }) { Text("Hide") }
            },
            dismissButton = { TextButton(onClick = { removeProject.value = null }) { Text("Cancel") } },
        )
    }
}

/** Edits the stored proxy (used when the server can't be reached). */
@Composable
internal fun ProxyDialog(onDismiss: () -> Unit) {
    // The stored proxy is read once, not collected. remember seeds each field from it on first
    // composition, so later changes to the store do not reset fields being edited.
    val store = App.instance.store
    val cur = store.proxy.value
    var enabled by remember { mutableStateOf(cur.enabled) }
    // Any type other than "socks" shows as HTTP and is saved as "http".
    var socks by remember { mutableStateOf(cur.type == "socks") }
    var host by remember { mutableStateOf(cur.host) }
    // A port of 0 or below shows as an empty field.
    var port by remember { mutableStateOf(if (cur.port > 0) cur.port.toString() else "") }
    var user by remember { mutableStateOf(cur.username) }
    var pass by remember { mutableStateOf(cur.password) }
    // Save copies cur with the edited fields, keeping any other fields it has, and stores the
    // result; a port left empty saves as 0. Cancel and dismiss drop all edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Proxy") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The whole row is toggleable and the Switch gets a null callback, so a tap
                // anywhere on the row flips the value once.
                Row(Modifier.toggleable(enabled) { enabled = it }, verticalAlignment = Alignment.CenterVertically) {
                    Text("Use a proxy", Modifier.weight(1f)); Switch(enabled, null)
                }
                Row(Modifier.toggleable(socks) { socks = it }, verticalAlignment = Alignment.CenterVertically) {
                    Text("SOCKS (else HTTP)", Modifier.weight(1f)); Switch(socks, null)
                }
                // Host is trimmed on each change, so leading and trailing spaces never remain.
                OutlinedTextField(host, { host = it.trim() }, label = { Text("Host") }, singleLine = true)
                // Keeps only digits, at most five of them: typing "80a80" gives "8080".
                OutlinedTextField(port, { port = it.filter(Char::isDigit).take(5) }, label = { Text("Port") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(user, { user = it }, label = { Text("User (optional)") }, singleLine = true)
                OutlinedTextField(pass, { pass = it }, label = { Text("Password (optional)") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                store.saveProxy(cur.copy(enabled = enabled, type = if (socks) "socks" else "http", host = host,
                    port = port.toIntOrNull() ?: 0, username = user, password = pass))
                onDismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

// ---- rows of the home list ----

@Composable
private fun HomeCard(title: String, text: String?, onClick: (() -> Unit)?, content: @Composable () -> Unit = {}) {
    // The card is clickable only when onClick is given; with null it has no click handling.
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // The secondary line is omitted for null text, but an empty string still draws a Text.
            if (text != null) Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

/**
 * combinedClickable needs this opt-in. It gives each row a tap action and a separate long-press
 * action.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    busy: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Busy rows tint their icon with the primary color; other rows use onSurfaceVariant.
        Icon(icon, null, Modifier.size(18.dp), tint = if (busy) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // An empty subtitle draws no second line.
            if (subtitle.isNotEmpty()) Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The place given to chats on the current server. HomeScreen's dialog checks its key "here" to
 * offer Delete and to drop the place name.
 */
private val HERE = Place("here", "", false, com.lormedor.ocremote.data.ServerConfig("", "", ""))

/**
 * A tap opens the chat by id and directory. A long press pairs the chat with HERE in menuFor,
 * which opens the chat dialog.
 */
@Composable
private fun hereRow(s: SessionInfo, icon: ImageVector, subtitle: String, busy: Boolean, onSession: (String, String) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    ChatRow(s.title, subtitle, icon, busy, { onSession(s.id, s.directory) }, { menuFor.value = s to HERE })

/**
 * The icon follows whether the place is a phone, and busy comes from the chat itself. A long press
 * stores the chat with its own place.
 */
@Composable
private fun elsewhereRow(ec: ElsewhereChat, subtitle: String, openElsewhere: (ElsewhereChat) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    ChatRow(ec.session.title, subtitle, if (ec.place.phone) Icons.Rounded.PhoneAndroid else Icons.Rounded.Computer, ec.busy,
        { openElsewhere(ec) }, { menuFor.value = ec.session to ec.place })

/**
 * Draws nothing once the event stream is Live. Otherwise the text follows the server state, and
 * because the when is used as a value it must name every state.
 */
@Composable
internal fun connectItem(onLocal: () -> Unit, conn: State<EventStream.State>, server: State<LocalServerService.State>) {
    if (conn.value == EventStream.State.Live) return
    HomeCard(
        "This phone's OpenCode",
        when (server.value) {
            LocalServerService.State.Running -> "Running — connecting…"
            LocalServerService.State.Starting -> "Starting…"
            LocalServerService.State.Crashed -> "Stopped with an error. Tap to open."
            LocalServerService.State.Stopped -> "Stopped. Tap to start it."
        },
        onLocal,
    )
}

/**
 * Tapping calls app.backToPhone.
 */
@Composable
internal fun computerItem(app: App, pc: com.lormedor.ocremote.data.ActiveComputer) {
    HomeCard(pc.name, "On this computer · tap to go back to this phone", { app.backToPhone() })
}

/**
 * Each window gets a label and a bar. The label truncates, so 99.7 shows as 99%. The bar divides
 * by 100 and clamps, so 135.0 becomes 1.35 and then a full bar.
 */
@Composable
internal fun usageItem(u: GoUsage, usageSheet: MutableState<Boolean>) {
    HomeCard("OpenCode Go", null, { usageSheet.value = true }) {
        u.windows.forEach { w ->
            Text("${w.label}: ${w.percent.toInt()}%", style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(progress = { (w.percent / 100).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
internal fun connectionsItem(onConnections: () -> Unit) {
    HomeCard("Connections", "Where the agents run, AI providers and agents", onConnections)
}

/**
 * The text is cut to 200 characters and followed by a line with the file count when there are
 * uris. With neither, an empty text line is drawn. Dismiss clears app.shared.
 */
@Composable
internal fun sharedItem(sp: SharedPayload) {
    val app = App.instance
    HomeCard(
        "Shared with the app",
        listOfNotNull(sp.text?.take(200), if (sp.uris.isNotEmpty()) "${sp.uris.size} file(s)" else null).joinToString("\n"),
        null,
    ) {
        TextButton(onClick = { app.shared.value = null }) { Text("Dismiss") }
    }
}

@Composable
internal fun sectionHeader(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

/**
 * Always drawn busy, with a fixed waiting subtitle and the folder's base name.
 */
@Composable
internal fun needsYouItem(s: SessionInfo, icon: ImageVector, onSession: (String, String) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    hereRow(s, icon, "Waiting for you · ${baseName(s.directory)}", true, onSession, menuFor)

/**
 * Subtitles name the place. busy comes from ec, so a waiting chat elsewhere is tinted only when
 * ec.busy is set.
 */
@Composable
internal fun waitingElsewhereItem(ec: ElsewhereChat, openElsewhere: (ElsewhereChat) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    elsewhereRow(ec, "Waiting for you · ${ec.place.name}", openElsewhere, menuFor)

@Composable
internal fun workingElsewhereItem(ec: ElsewhereChat, openElsewhere: (ElsewhereChat) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    elsewhereRow(ec, "Working · ${ec.place.name}", openElsewhere, menuFor)

/**
 * The subtitle is activityText's result for this chat's activity entry, falling back to "Working ·
 * folder" when that result is null.
 */
@Composable
internal fun workingItem(
    s: SessionInfo,
    icon: ImageVector,
    onSession: (String, String) -> Unit,
    activity: State<Map<String, com.lormedor.ocremote.data.Activity>>,
    menuFor: MutableState<Pair<SessionInfo, Place>?>,
) = hereRow(s, icon, activityText(activity.value[s.id]) ?: "Working · ${baseName(s.directory)}", true, onSession, menuFor)

/**
 * Pinned rows here are always drawn idle; pinnedHere already excludes working chats.
 */
@Composable
internal fun pinnedHereItem(s: SessionInfo, icon: ImageVector, onSession: (String, String) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    hereRow(s, icon, baseName(s.directory), false, onSession, menuFor)

/**
 * The subtitle is only the place name; chats in this group are never busy or waiting.
 */
@Composable
internal fun pinnedElsewhereItem(ec: ElsewhereChat, openElsewhere: (ElsewhereChat) -> Unit, menuFor: MutableState<Pair<SessionInfo, Place>?>) =
    elsewhereRow(ec, ec.place.name, openElsewhere, menuFor)

/**
 * A blank, card-shaped box with the same top padding and corner radius as HomeCard.
 */
@Composable
internal fun projectSkeleton() {
    Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(56.dp)
        .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(16.dp)))
}

@Composable
internal fun projectEmptyState() {
    HomeCard("No projects yet", "Open a folder on the server with + to start a project.", null)
}

@Composable
internal fun groupProjectItem(
    p: ProjectInfo,
    top: List<SessionInfo>,
    statuses: State<Map<String, String>>,
    sessionCount: Map<String, Int>,
    onProject: (String) -> Unit,
    removeProject: MutableState<ProjectInfo?>,
) {
    // Counts top-level chats in this project's folder whose status is busy or retry. With 3 chats,
    // 1 of them busy, the subtitle reads "3 chats · 1 working"; with none busy it reads just "3
    // chats". A long press stores the project in removeProject, which opens the hide dialog.
    val busy = top.count { it.directory == p.dir && (statuses.value[it.id] == "busy" || statuses.value[it.id] == "retry") }
    // Indented by 16 dp under its group.
    Box(Modifier.padding(start = 16.dp)) {
        ChatRow(baseName(p.dir), "${sessionCount[p.dir] ?: 0} chats" + if (busy > 0) " · $busy working" else "",
            Icons.AutoMirrored.Rounded.ArrowForward, busy > 0, { onProject(p.dir) }, { removeProject.value = p })
    }
}

@Composable
internal fun recentItem(
    idx: Int,
    s: SessionInfo,
    recent: List<SessionInfo>,
    seen: MutableSet<Any>,
    projects: State<List<ProjectInfo>>,
    icon: ImageVector,
    onSession: (String, String) -> Unit,
    menuFor: MutableState<Pair<SessionInfo, Place>?>,
) {
    // The subtitle is the matching project's name. When no project matches the chat's folder, or
    // the name is blank, the folder's base name is used instead.
    val project = projects.value.firstOrNull { it.dir == s.directory }
    hereRow(s, icon, project?.name?.ifBlank { null } ?: baseName(s.directory), false, onSession, menuFor)
}

@Composable
internal fun elsewhereHeaderItem(place: Place) = sectionHeader(place.name)

/**
 * Each idle chat under a place header shows only its folder's base name.
 */
@Composable
internal fun restElsewhereItem(
    chats: List<ElsewhereChat>,
    ec: ElsewhereChat,
    place: Place,
    openElsewhere: (ElsewhereChat) -> Unit,
    menuFor: MutableState<Pair<SessionInfo, Place>?>,
) = elsewhereRow(ec, baseName(ec.session.directory), openElsewhere, menuFor)
