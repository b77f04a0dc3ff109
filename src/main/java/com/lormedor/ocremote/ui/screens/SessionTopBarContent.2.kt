package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lormedor.ocremote.cloud.Memory
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.PermissionReq
import com.lormedor.ocremote.data.QuestionReq
import com.lormedor.ocremote.data.SessionInfo

import kotlinx.coroutines.CoroutineScope

/**
 * Top app bar for a session screen. The MutableState arguments are handed down unchanged, so title
 * and action controls flip the caller's renaming, menu, voice and deleting flags directly.
 */
class SessionTopBarContent(
    private val renaming: MutableState<Boolean>,
    private val session: SessionInfo,
    private val busy: Boolean,
    private val dir: String,
    private val myPerms: List<PermissionReq>,
    private val myQuestion: QuestionReq,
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

    @Composable
    operator fun invoke() {
        // The container uses the theme background colour rather than the default top bar colour,
        // so the bar shows no separate band above the screen content.
        TopAppBar(
            title = {
                SessionTitle(renaming, session, busy, dir, myPerms, myQuestion)
            },
            navigationIcon = {
                SessionNavigationIcon(onBack)
            },
            actions = {
                SessionActions(
                    onDiff = onDiff,
                    onFiles = onFiles,
                    changedFiles = changedFiles,
                    voiceMode = voiceMode,
                    menu = menu,
                    scope = scope,
                    st = st,
                    sessionId = sessionId,
                    dir = dir,
                    busy = busy,
                    renaming = renaming,
                    memory = memory,
                    snack = snack,
                    deleting = deleting
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
    }
}
