/*
 * Draws a horizontally scrolling toolbar for a remote-control screen and, under it, either a usage
 * hint or one of three caller-supplied panels. The class keeps no state of its own: every toggle,
 * counter and selection lives in MutableState or MutableIntState holders owned by the caller, so a
 * chip flipped here recomposes whatever else reads the same holder. panel is the shared selector:
 * 0 shows the hint, while 1, 2 and 3 show the typing, keys and AI panels. Back, home and mic
 * clicks pass the session, scope, kick channel and snackbar straight on to act and mic.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.R
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.voice.MicRecorder
import com.lormedor.ocremote.voice.Speaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Takes all inputs through the constructor so invoke() can be called from a composition without
 * arguments; usable gates the input controls, while a non-null session alone gates the mic, AI,
 * folder and clipboard chips.
 */
internal class RemoteControls(private val scheme: ColorScheme,
    private val typingPanel: @Composable () -> Unit,
    private val keysPanel: @Composable () -> Unit,
    private val aiPanel: @Composable () -> Unit,
    private val session: RemoteControl.Session?,
    private val scope: CoroutineScope,
    private val kick: Channel<Unit>,
    private val lastPoint: MutableState<Offset>,
    private val usable: Boolean,
    private val recorder: MicRecorder,
    private val ctx: Context,
    private val speaker: Speaker,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val panel: MutableIntState,
    private val aiWatch: MutableIntState,
    private val scale: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val sharp: MutableState<Boolean>,
    private val live: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val onHeard: MutableState<(ShortArray) -> Unit>,
    private val listening: MutableState<Boolean>,
    private val hearing: MutableState<Boolean>,
    private val quickSheet: MutableState<Boolean>,
    private val clipSheet: MutableState<Boolean>,
    private val dragMode: MutableState<Boolean>
) {
    /**
     * Reads panel, dragMode, live, listening, hearing and scale during composition, so a change to
     * any of them recomposes this toolbar.
     */
    @Composable
    operator fun invoke() {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The row scrolls horizontally, so chips that do not fit the width stay
                        // reachable instead of being squeezed.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // lastPoint.value is read when the click fires, not when the lambda is
                            // built, so the most recent point is sent with the back press.
                            IconButton(
                                onClick = {
                                    act(session, scope, kick, snack) { it.pressBack(lastPoint.value) }
                                },
                                enabled = usable,
                            ) { Icon(painterResource(R.drawable.remote_ic_arrow_back_24), null) }
                            // Same pattern as back: the current lastPoint is read at click time
                            // and passed to pressHome.
                            IconButton(
                                onClick = {
                                    act(session, scope, kick, snack) { it.pressHome(lastPoint.value) }
                                },
                                enabled = usable,
                            ) { Icon(painterResource(R.drawable.remote_ic_home_24), null) }
                            // The mic button stays enabled without usable, needing only a session,
                            // and is disabled while hearing is true so a second capture cannot
                            // start during one in progress.
                            IconButton(
                                onClick = {
                                    mic(
                                        onHeard, ctx, micPermission, listening, recorder, hearing, session, scope, speaker, snack
                                    )
                                },
                                enabled = session != null && !hearing.value,
                            ) {
                                // The icon turns the error colour while listening is true, which
                                // is the only visible sign here that recording is on.
                                Icon(
                                    painterResource(R.drawable.remote_ic_mic_24), null,
                                    tint = if (listening.value) scheme.error else scheme.onSurface,
                                )
                            }
                            // Assigns panel first and then tests it, so aiWatch is incremented
                            // only when the AI panel opens: from 1, tapping gives 3 and aiWatch
                            // goes up by one; from 3, tapping gives 0 and aiWatch stays the same.
                            FilterChip(
                                selected = panel.intValue == 3, // aiPanel
                                onClick = { panel.intValue = if (panel.intValue == 3) 0 else 3
                                    if (panel.intValue == 3) aiWatch.intValue++ },
                                label = { Text("AI", maxLines = 1) },
                                enabled = session != null,
                            )
                            // Tapping toggles between 1 and 0; from 2 or 3 it jumps straight to 1,
                            // so at most one panel is ever open.
                            FilterChip(
                                selected = panel.intValue == 1, // typingPanel
                                onClick = { panel.intValue = if (panel.intValue == 1) 0 else 1 },
                                label = { Text(stringResource(R.string.remote_typing), maxLines = 1) },
                                enabled = usable,
                            )
                            // Same toggle rule with value 2: tapping while on 2 closes to 0, and
                            // tapping from any other value opens the keys panel.
                            FilterChip(
                                selected = panel.intValue == 2, // keysPanel
                                onClick = { panel.intValue = if (panel.intValue == 2) 0 else 2 },
                                label = { Text(stringResource(R.string.remote_shortcuts), maxLines = 1) },
                                enabled = usable,
                            )
                            // Only sets quickSheet to true; whatever reads that flag must show the
                            // sheet and set it back to false.
                            AssistChip(
                                onClick = { quickSheet.value = true },
                                label = { Text(stringResource(R.string.remote_open_folder)) },
                                enabled = session != null,
                            )
                            // Sets clipSheet to true and leaves closing to the code that reads the
                            // flag.
                            AssistChip(
                                onClick = { clipSheet.value = true },
                                label = { Text("Clipboard", maxLines = 1) },
                                enabled = session != null,
                            )
                            // Drag: press-move-release as one drop.
                            FilterChip(
                                selected = dragMode.value,
                                onClick = { dragMode.value = !dragMode.value },
                                label = { Text("Drag", maxLines = 1) },
                                enabled = usable,
                            )
                            // The 1.01 margin keeps the chip hidden for zoom values just above 1;
                            // for example, 1.005 shows no chip, while 1.2 shows it.
                            if (scale.floatValue > 1.01f) {
                                // Resets scale and pan together, so the image returns to the
                                // unzoomed view without a leftover offset.
                                AssistChip(
                                    onClick = {
                                        scale.floatValue = 1f
                                        pan.value = Offset.Zero
                                    },
                                    label = { Text("Unzoom") },
                                )
                            }
                            // Toggles sharp only; this row does not read it again.
                            FilterChip(selected = sharp.value,
                                onClick = { sharp.value = !sharp.value },
                                label = { Text(stringResource(R.string.remote_quality)) })
                            // The chip appears selected when live is false, so it reads as
                            // "Paused"; trySend does not suspend and its result is ignored, so a
                            // kick is dropped if the channel cannot take it.
                            FilterChip(selected = !live.value, onClick = { live.value = !live.value; kick.trySend(Unit) },
                                label = { Text(stringResource(R.string.remote_paused)) })
                        }
                        // Hint sits above the panels.
                        if (panel.intValue == 0) {
                            // Checks drag mode before paused, so a user who is both paused and
                            // dragging sees only the drag hint; the gesture hint appears only when
                            // neither applies.
                            Text(
                                if (dragMode.value) "Drag: slide a finger from where to pick up to where to drop. Turn Drag off to tap again."
                                else if (!live.value) "Paused: the picture refreshes after each thing you do. Saves mobile data."
                                else "Tap = click · double tap = double click · hold = right click · two fingers = zoom",
                                Modifier.padding(horizontal = 14.dp).padding(bottom = 8.dp),
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // There is no else branch, so panel 0 or any value other than 1, 2 or 3
                        // draws no panel.
                        when (panel.intValue) {
                            // The typing panel is drawn below the toolbar and takes the hint's
                            // place while panel is 1.
                            1 -> typingPanel()
                            2 -> keysPanel()
                            // Drawn while panel is 3; aiWatch was already incremented when the AI
                            // chip opened it.
                            3 -> aiPanel()
                        }
                    }
    }
}
