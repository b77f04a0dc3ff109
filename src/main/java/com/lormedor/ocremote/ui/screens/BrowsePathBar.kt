/*
 * Draws the bottom bar of a folder browser: a monospace path field above a row with a new-folder
 * button and an open button. The keyboard Go action and the open button both pass a path to
 * tryOpen. tryOpen opens the root or home folder at once. For any other folder it sets busyState,
 * asks app.state in a coroutine whether the folder is isolated, and then either calls onOpen or
 * puts the path in confirmOpenState. All shared state lives in MutableState holders owned by the
 * caller, so changes to them recompose this bar. While busyState holds text, both buttons are
 * disabled and that text replaces the open button's label.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.isAbsPath
import com.lormedor.ocremote.data.samePath
import com.lormedor.ocremote.data.trimPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Path field with a new-folder button and an open button below it.
internal class BrowsePathBar(
    private val typedState: MutableState<String>,
    private val onOpen: (String) -> Unit,
    private val scope: CoroutineScope,
    private val app: App,
    private val homeState: MutableState<String?>,
    private val busyState: MutableState<String?>,
    private val confirmOpenState: MutableState<String?>,
    private val current: String?,
    private val newFolderState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Reads typedState, busyState and homeState during composition, so any change to them redraws
     * the field, the placeholder and the button states.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every keystroke goes straight into typedState, which the caller owns, so the open
            // button's label and enabled state follow the text as it is typed.
            OutlinedTextField(
                            value = typedState.value,
                            onValueChange = {
                                typedState.value =
                                    it
                            },
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = {
                            if (isAbsPath(typedState.value.trim())) {
                                // Go only acts on an entry that is absolute once whitespace is
                                // trimmed. A relative or empty entry makes Go do nothing, and it
                                // never falls back to the current folder the way the button does.
                                tryOpen(
                                    onOpen,
                                    scope,
                                    homeState,
                                    busyState,
                                    app,
                                    confirmOpenState,
                                    typedState.value.trimPath()
                                )
                            }
                        }),
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = pathPlaceholder(homeState),
                        )
                        // The new-folder button keeps its natural width, and the open button takes
                        // the rest of the row through weight(1f).
                        androidx.compose.foundation.layout.Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Only raises newFolderState for the caller to act on. It needs a
                            // current folder to create into and is blocked while a folder check is
                            // running.
                            OutlinedButton(
                                onClick = { newFolderState.value = true },
                                enabled = current != null && busyState.value == null,
                                shape = RoundedCornerShape(14.dp),
                                modifier = Modifier.height(50.dp),
                                content = BrowseButtons.newFolderButtonContent,
                            )
                            // A typed absolute path takes priority over the current folder. With
                            // current "/sdcard/Music", typing "/tmp" opens "/tmp", while typing
                            // "notes" opens "/sdcard/Music".
                            Button(
                            onClick = {
                                val t = typedState.value.trim()
                                when {
                                    isAbsPath(t) -> tryOpen(
                                        onOpen,
                                        scope,
                                        homeState,
                                        busyState,
                                        app,
                                        confirmOpenState,
                                        t.trimPath()
                                    )

                                    // The enabled condition below mirrors these branches, so the
                                    // else branch is only reached while the button is disabled.
                                    current != null -> tryOpen(
                                        onOpen,
                                        scope,
                                        homeState,
                                        busyState,
                                        app,
                                        confirmOpenState,
                                        current
                                    )

                                    else -> Unit
                                }
                            },
                            enabled = busyState.value == null &&
                                (current != null || isAbsPath(typedState.value.trim())),
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.weight(1f).height(50.dp),
                            content = openButtonLabel(busyState, typedState),
                        )
                        }
        }
    }
}

// Opens [dir] straight away when it is "/" or the home folder; anything else is checked first and,
// if it isn't isolated yet, confirmOpenState asks about isolating it.
private fun tryOpen(
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    homeState: MutableState<String?>,
    busyState: MutableState<String?>,
    app: App,
    confirmOpenState: MutableState<String?>,
    dir: String,
) {
    // Root and home skip the isolation check. samePath receives homeState.value as it is, which
    // may still be unknown.
    if (dir == "/" || samePath(dir, homeState.value)) { onOpen(dir); return }
    // Set before launching so the buttons disable and the label changes to this text in the same
    // frame as the tap.
    busyState.value = "Checking folder…"
    scope.launch {
        // Suspends inside the coroutine, so the UI stays responsive while the folder is checked.
        val isolated = app.state.isIsolated(dir)
        // Cleared before acting on the result, so the buttons are enabled again by the time the
        // confirmation or the opened folder appears.
        busyState.value = null
        // Only an explicit false asks for confirmation. Any other result opens the folder
        // directly.
        if (isolated == false) confirmOpenState.value = dir else onOpen(dir)
    }
}

/**
 * Shows the home path as the hint once it is known, and a generic prompt before that.
 */
private fun pathPlaceholder(homeState: MutableState<String?>): @Composable () -> Unit = {
    Text(homeState.value ?: "Go to path…", fontFamily = FontFamily.Monospace)
}

/**
 * Keeping the lambda in an object creates it once, so every recomposition passes the same content
 * instance.
 */
private object BrowseButtons {
    val newFolderButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.CreateNewFolder, "New folder") }
}

/**
 * Label priority is busy text first, then "Go" for a typed absolute path, then "Open this folder"
 * for the current folder.
 */
private fun openButtonLabel(busyState: MutableState<String?>, typedState: MutableState<String>): @Composable RowScope.() -> Unit = {
    Text(busyState.value ?: if (isAbsPath(typedState.value.trim())) "Go" else "Open this folder")
}
