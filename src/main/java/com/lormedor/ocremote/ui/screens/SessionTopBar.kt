/*
 * Draws the session screen's top app bar: a title block, a back button and a row of action icons
 * ending in the options menu. SessionTopBar takes all inputs as constructor values, and its
 * invoke() places them into TopAppBar's title, navigation and action slots. The menu, renaming,
 * deleting and voice-mode flags are MutableState objects owned by the caller. This bar only sets
 * them, and what they trigger happens elsewhere. Renaming can start in two ways: tapping the
 * title, or picking Rename in the menu.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.PermissionReq
import com.lormedor.ocremote.data.QuestionReq
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.data.baseName
import kotlinx.coroutines.CoroutineScope

/**
 * Action icons of [SessionScreen]'s top bar.
 */
@Composable
internal fun RowScope.SessionTopBarActions(
    onDiff: () -> Unit,
    onFiles: () -> Unit,
    changedFiles: Int,
    voiceModeState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    scope: CoroutineScope,
    st: AppState,
    sessionId: String,
    dir: String,
    busy: Boolean,
    renamingState: MutableState<Boolean>,
    memoryState: State<Memory.State>,
    snack: SnackbarHostState,
    deletingState: MutableState<Boolean>,
) {
    // ── Changed-files diff icon ────
    IconButton(onClick = onDiff) {
        // wrapContentSize keeps the Box the size of the icon, so the badge's TopEnd alignment
        // places it on the icon's corner.
        Box(Modifier.wrapContentSize()) {
            // The icon is tinted cyan whenever at least one file changed, and grey when the count
            // is zero or negative.
            Icon(
                Icons.Default.Description,
                contentDescription = "Changed files",
                tint = if (changedFiles > 0) Color(0xFF00E5FF) else Color(0xFF8B949E),
            )
            // The badge appears only when the count is positive, using the same test as the tint.
            if (changedFiles > 0) {
                Badge(
                    modifier = Modifier.align(Alignment.TopEnd).padding(start = 2.dp, top = 0.dp),
                    containerColor = Color(0xFF00E5FF),
                    contentColor = Color(0xFF0D1117),
                ) {
                    // Counts above 99 are capped in the label. For example, 120 shows "99+" and 7
                    // shows "7".
                    Text(
                        if (changedFiles > 99) "99+" else changedFiles.toString(),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

    // ── Voice mode icon ────
    IconButton(onClick = { voiceModeState.value = true }) {
        // Only sets the voice-mode flag to true. Nothing in this bar sets it back to false.
        Icon(Icons.Default.Mic, contentDescription = "Voice mode")
    }

    // ── File-browser icon ────
    IconButton(onClick = onFiles) {
        Icon(Icons.Default.Folder, contentDescription = "Files")
    }

    // ── Options dropdown, anchored to its button ────
    Box {
        // Wrapping the button and the menu in one Box anchors the dropdown to this button.
        IconButton(onClick = { menuState.value = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "More")
        }

        // The menu is open exactly while menuState is true. Dismissing it (an outside tap or back)
        // sets the flag to false, and so does every item's click.
        DropdownMenu(
            expanded = menuState.value,
            onDismissRequest = { menuState.value = false },
        ) {
            // The arguments are passed by position, so their order must match
            // SessionDropdownMenuContent's parameter list. Several neighbouring parameters share a
            // type, so a swap would still compile.
            SessionDropdownMenuContent(
                scope,
                st,
                sessionId,
                dir,
                busy,
                menuState,
                renamingState,
                memoryState,
                snack,
                deletingState,
            )
        }
    }
}

/**
 * Holds its inputs as constructor values. The plain ones, such as busy, changedFiles and session,
 * stay fixed for the life of an instance, so a new instance is needed to show new values. The
 * MutableState and State fields are read each time they are composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
class SessionTopBar(
    private val renaming: MutableState<Boolean>,
    private val session: SessionInfo?,
    private val busy: Boolean,
    private val dir: String,
    private val myPerms: List<PermissionReq>,
    private val myQuestion: QuestionReq?,
    private val onBack: () -> Unit,
    private val onDiff: () -> Unit,
    private val onFiles: () -> Unit,
    private val changedFiles: Int,
    private val voiceMode: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val st: AppState,
    private val sessionId: String,
    private val memory: State<Memory.State>,
    private val snack: SnackbarHostState,
    private val deleting: MutableState<Boolean>
) {

    /**
     * Wires the stored fields into TopAppBar. The same busy and dir values feed both the subtitle
     * and the menu, and the bar's container colour comes from the theme's background.
     */
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                SessionTitle(renaming, session, busy, dir, myPerms, myQuestion)
            },
            navigationIcon = {
                SessionNavigationIcon(onBack)
            },
            actions = {
                SessionTopBarActions(
                    onDiff = onDiff,
                    onFiles = onFiles,
                    changedFiles = changedFiles,
                    voiceModeState = voiceMode,
                    menuState = menu,
                    scope = scope,
                    st = st,
                    sessionId = sessionId,
                    dir = dir,
                    busy = busy,
                    renamingState = renaming,
                    memoryState = memory,
                    snack = snack,
                    deletingState = deleting
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
    }
}

/** Chat title (tap to rename) over what the chat is doing now. */
@Composable
private fun SessionTitle(
    renaming: MutableState<Boolean>,
    session: SessionInfo?,
    busy: Boolean,
    dir: String,
    myPerms: List<PermissionReq>,
    myQuestion: QuestionReq?,
) {
    // The whole title column is the tap target for starting a rename, not only the title text.
    Column(Modifier.clickable { renaming.value = true }) {
        // Shows "Chat" while the session is null, cut to one line with an ellipsis.
        Text(session?.title ?: "Chat", maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The subtitle checks its cases in order: a pending question, then pending permissions,
        // then busy, and otherwise the folder's base name. For example, a busy session with one
        // pending permission shows "Waiting for your OK". The primary colour marks any of the
        // first three cases.
        Text(
            when {
                myQuestion != null -> "Asks you a question"
                myPerms.isNotEmpty() -> "Waiting for your OK"
                busy -> "Working…"
                else -> baseName(dir)
            },
            style = MaterialTheme.typography.labelSmall,
            color = if (busy || myQuestion != null || myPerms.isNotEmpty()) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/**
 * Back arrow that only calls onBack. The auto-mirrored icon flips to point the right way in
 * right-to-left layouts.
 */
@Composable
private fun SessionNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
}
