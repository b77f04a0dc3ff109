/*
 * Builds the scrolling home screen as one LazyColumn whose sections come in a fixed order: status
 * cards (local server, active computer, offline warning, usage, connections, shared content), then
 * sessions that need the user, working and pinned sessions, projects, recent sessions and recent
 * chats from other places. The caller passes every list and State holder already split up, so this
 * code only decides which sections appear and in what order. Row content lives in separate
 * composables, which get the MutableState holders so a tap can open sheets, menus and dialogs or
 * toggle groups. The project list is the only data reshaped here: it is folded into parent-folder
 * groups before its rows are emitted.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.App
import com.lormedor.ocremote.SharedPayload
import com.lormedor.ocremote.data.ActiveComputer
import com.lormedor.ocremote.data.Activity
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ElsewhereChat
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.GoUsage
import com.lormedor.ocremote.data.HiddenProjects
import com.lormedor.ocremote.data.Place
import com.lormedor.ocremote.data.ProjectInfo
import com.lormedor.ocremote.data.ProxyConfig
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.local.LocalServerService

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Pull-to-refresh list body for [HomeScreen]. The parameters are the LazyColumn
 * builder's captures; each section's row content is its own @Composable.
 */
@Composable
internal fun HomeList(
    isLocal: Boolean,
    connState: State<EventStream.State>,
    localServerState: State<LocalServerService.State>,
    onLocal: () -> Unit,
    computerState: State<ActiveComputer?>,
    app: App,
    lastErrorState: State<String?>,
    proxyState: State<ProxyConfig>,
    scope: CoroutineScope,
    appState: AppState,
    goUsageState: State<GoUsage?>,
    goKeyState: State<String?>,
    onConnections: () -> Unit,
    sharedPendingState: State<SharedPayload?>,
    needsYou: List<SessionInfo>,
    waitingElsewhere: List<ElsewhereChat>,
    hereIcon: ImageVector,
    onSession: (String, String) -> Unit,
    openElsewhere: (ElsewhereChat) -> Unit,
    working: List<SessionInfo>,
    workingElsewhere: List<ElsewhereChat>,
    activityState: State<Map<String, Activity>>,
    pinnedHere: List<SessionInfo>,
    pinnedElsewhere: List<ElsewhereChat>,
    projectsState: State<List<ProjectInfo>>,
    loadedState: State<Boolean>,
    sessionCount: Map<String, Int>,
    hiddenMapState: State<Map<String, Int>>,
    top: List<SessionInfo>,
    statusesState: State<Map<String, String>>,
    seen: MutableSet<Any>,
    homeState: State<String>,
    onProject: (String) -> Unit,
    recent: List<SessionInfo>,
    restElsewhere: Map<Place, List<ElsewhereChat>>,
    proxySheetState: MutableState<Boolean>,
    usageSheetState: MutableState<Boolean>,
    menuForState: MutableState<Pair<SessionInfo, Place>?>,
    removeProjectState: MutableState<ProjectInfo?>,
    openGroupsState: MutableState<Set<String>>
) {
        // The builder lambda is rebuilt only when a listed key changes. The State holders
        // themselves are keys, not their values, and each `.value` is read when the builder runs.
        // Every keyed item uses a prefix for its section, because LazyColumn needs unique keys and
        // one session can show in several sections, e.g. "n_42" under needs-you and "pin_42" under
        // pinned.
        val lazyBuilder: LazyListScope.() -> Unit = remember(
            isLocal, connState, localServerState, onLocal,
            computerState, app, lastErrorState, proxyState, scope, appState, goUsageState, goKeyState,
            onConnections, sharedPendingState, needsYou, waitingElsewhere, hereIcon, onSession, openElsewhere,
            working, workingElsewhere, activityState, pinnedHere, pinnedElsewhere,
            projectsState, loadedState, sessionCount, hiddenMapState, top, statusesState, seen, homeState, onProject, recent, restElsewhere
        ) { {
            // Connect-local server card, only in local mode.
            if (isLocal) {
                item(key = "connect" ) { connectItem(onLocal, connState, localServerState) }
            }
            computerState.value?.let { pc ->
                // The active computer card, shown whenever a computer is active,
                // incl. when the connection is lost, so the user sees which computer they're on.
                item(key = "computer" ) { computerItem(app, pc) }
            }
            // Offline card for a remote connection that is neither live nor connecting.
            if (!isLocal && connState.value != EventStream.State.Live &&
                connState.value != EventStream.State.Connecting) {
                item {
                    WarningItem(computerState, lastErrorState, proxyState, app, scope, appState, proxySheetState)
                }
            }
            // Go usage card, only when a Go key is set and the usage has windows.
            goUsageState.value?.takeIf { goKeyState.value != null && it.windows.isNotEmpty() }?.let { u ->
                item(key = "usage" ) { usageItem(u, usageSheetState) }
            }
            // Connections card.
            item(key = "connections" ) { connectionsItem(onConnections) }
            // Content shared in from another app.
            sharedPendingState.value?.let { sp ->
                item {
                    sharedItem(sp)
                }
            }
            // The section appears when either the local list or the other-place list has entries,
            // and one header covers both.
            if (needsYou.isNotEmpty() || waitingElsewhere.isNotEmpty()) {
                item { sectionHeader(HomeI18n.NEEDYOU[0]) }
                // Local sessions are listed before other-place chats in this section.
                items(needsYou, key = { "n_${it.id}" }) { s -> needsYouItem(s, hereIcon, onSession, menuForState) }
                // Cross-place: a session elsewhere that is waiting shows here too.
                items(waitingElsewhere, key = { "en_${it.place.key}${it.session.id}" }) { ec ->
                    waitingElsewhereItem(ec, openElsewhere, menuForState)
                }
            }
            // Working — one combined section (this computer + other-place chats).
            if (working.isNotEmpty() || workingElsewhere.isNotEmpty()) {
                item { sectionHeader(HomeI18n.WORKING[0]) }
                // Here the order is the other way round: other-place chats come first, then this
                // computer's working sessions.
                items(workingElsewhere, key = { "ew_${it.place.key}${it.session.id}" }) { ec ->
                    workingElsewhereItem(ec, openElsewhere, menuForState)
                }
                if (working.isNotEmpty()) {
                    items(working, key = { "w_${it.id}" }) { s ->
                        workingItem(s, hereIcon, onSession, activityState, menuForState)
                    }
                }
            }
            // Pinned sessions/chats.
            if (pinnedHere.isNotEmpty() || pinnedElsewhere.isNotEmpty()) {
                item { sectionHeader(HomeI18n.PINNED[0]) }
                // A pinned session can also appear in the needs-you or working sections, so the
                // "pin_" and "pine_" prefixes keep its keys distinct.
                items(pinnedHere, key = { "pin_${it.id}" }) { s -> pinnedHereItem(s, hereIcon, onSession, menuForState) }
                items(pinnedElsewhere, key = { "pine_${it.place.key}${it.session.id}" }) { ec ->
                    pinnedElsewhereItem(ec, openElsewhere, menuForState)
                }
            }
            // The projects header is always emitted, even when there are no project rows below it.
            item { sectionHeader(HomeI18n.PROJECTS[0]) }
            if (projectsState.value.isEmpty() && !loadedState.value) {
                // Loading skeletons until the first project list has loaded.
                items(3, key = { "sk_$it" }) { projectSkeleton() }
            }
            // Once loading has finished, an empty project list shows one empty-state row instead
            // of the skeletons. When projects exist, neither row is added.
            if (projectsState.value.isEmpty() && loadedState.value) {
                item { projectEmptyState() }
            }
            // Drop hidden projects, then sort the rest into flat rows and parent groups,
            // preserving the list order.
            val shownProjects = projectsState.value
                .filter { p -> !HiddenProjects.hidden(p.dir, sessionCount[p.dir] ?: 0, hiddenMapState.value) }
            // Projects are bucketed by the result of parentDir, and a bucket's size later decides
            // whether it becomes a group or stays flat.
            val clusters = shownProjects.groupBy { parentDir(it.dir) }
            // Holds the parents already emitted, so each group row is added once, at the position
            // of its first shown member.
            val placed = mutableSetOf<String>()
            val rows = buildList<Pair<String, List<ProjectInfo>>> {
                shownProjects.forEach { p ->
                    val parent = parentDir(p.dir)
                    val cluster = clusters[parent] ?: emptyList()
                    // Example: the order is [A, B, C], where A and C share parent "P" and B's
                    // parent has only B. Rows become [("P", [A, C]), ("", [B])], and C adds
                    // nothing because "P" is already placed. A blank parent never forms a group,
                    // so its projects stay flat.
                    if (cluster.size >= 2 && parent.isNotBlank()) {
                        if (placed.add(parent)) add(parent to cluster)
                    } else add("" to listOf(p))
                }
            }
            // idx counts rows, not projects, so a whole group occupies one index.
            rows.forEachIndexed { idx, (parent, projs) ->
                if (parent.isEmpty()) {
                    // A flat project.
                    val p = projs[0]
                    // The key joins id and dir, so two projects with the same id but different
                    // folders still get different keys.
                    item(key = "p_${p.id}${p.dir}") {
                        ProjectItem(top, p, idx, seen, statusesState, sessionCount, onProject, homeState, removeProjectState)
                    }
                } else {
                    // A parent folder that holds ≥2 projects — header plus children.
                    val expanded = openGroupsState.value.contains(parent)
                    // The header shows for collapsed and expanded groups alike. It gets
                    // openGroupsState so it can add or remove its parent; that changes `expanded`
                    // on the next build and adds or drops the child rows below.
                    item(key = "pg_$parent" ) { GroupItem(top, projs, parent, idx, seen, statusesState, expanded, homeState, sessionCount, openGroupsState) }
                    if (expanded) projs.forEach { p ->
                        item(key = "pgi_${p.id}${p.dir}") {
                            // Child rows use the "pgi_" prefix, so a project never reuses the "p_"
                            // key it would have as a flat row.
                            groupProjectItem(p, top, statusesState, sessionCount, onProject, removeProjectState)
                        }
                    }
                }
            }
            if (recent.isNotEmpty()) {
                item { sectionHeader(HomeI18n.RECENT_SESSIONS[0]) }
                // Indexed so each row knows its position in the list.
                itemsIndexed(recent, key = { _, it -> "r_${it.id}" }) { idx, s ->
                    recentItem(idx, s, recent, seen, projectsState, hereIcon, onSession, menuForState)
                }
            }
            // Cross-place: recent chats at other places, one header per place.
            for ((place, chats) in restElsewhere) {
                // Keyed by place key so each place's header stays unique and stable across
                // rebuilds.
                item(key = "eh_${place.key}" ) {
                    elsewhereHeaderItem(place)
                }
                items(chats, key = { "er_${it.place.key}${it.session.id}" }) { ec ->
                    restElsewhereItem(chats, ec, place, openElsewhere, menuForState)
                }
            }
            // Trailing blank space after the last row, added on top of the 96dp bottom content
            // padding.
            item { Spacer(Modifier.height(80.dp)) }
        } }
        // The horizontal padding and the 8dp spacing apply to every item, section headers and
        // spacer included.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            content = lazyBuilder
        )
}
