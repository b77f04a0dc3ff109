/*
 * Renders the on-device OpenCode runtime panel, picking its title, explanation and buttons from
 * two observed states: the runtime's install status and the local server service's state. Reading
 * those State values during composition subscribes the panel, so it redraws whenever either
 * changes. The install button hands work to the suspend helper on the supplied coroutine scope.
 * Start and Stop go straight to the server service. The connect button and the Continue button
 * both end in the onConnected callback, the first after repointing the app through connectApp.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.ui.components.ErrorMessage
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the panel needs as constructor values, so the composable body takes no
 * parameters. The three State fields are read inside invoke, which ties recomposition to changes
 * in install status, server state and server error. usingPhone and onBack are plain values, fixed
 * for the life of this instance.
 */
class LocalRuntimeCard(
    private val scheme: ColorScheme,
    private val scope: CoroutineScope,
    private val runtime: LocalRuntime,
    private val usingPhone: Boolean,
    private val onBack: (() -> Unit)?,
    private val onConnected: () -> Unit,
    private val app: App,
    private val status: State<LocalRuntime.Status>,
    private val server: State<LocalServerService.State>,
    private val serverError: State<String?>,
    private val context: Context,
) {
    /**
     * Emits only a padded column, with no card container of its own. A header row comes first,
     * then one body branch chosen by the install status. Under Ready, the body branches again on
     * the server state.
     */
    @Composable
    operator fun invoke() {
        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .background(
                                            scheme.primary.copy(alpha = 0.15f),
                                            RoundedCornerShape(12.dp),
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Rounded.PhoneAndroid,
                                        contentDescription = null,
                                        tint = scheme.primary,
                                    )
                                }
                                // The weight makes the text column take whatever width the 44 dp
                                // icon box leaves, so long titles wrap instead of pushing the row
                                // wider.
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        when (status.value) {
                                            LocalRuntime.Status.Unsupported -> "Not supported on this phone"
                                            LocalRuntime.Status.NotInstalled -> "Not installed"
                                            is LocalRuntime.Status.Installing -> "Installing…"
                                            is LocalRuntime.Status.InstallFailed -> "Install didn't finish"
                                            LocalRuntime.Status.Ready -> when (server.value) {
                                                LocalServerService.State.Running -> "Running"
                                                LocalServerService.State.Starting -> "Starting…"
                                                LocalServerService.State.Crashed -> "Stopped with an error"
                                                LocalServerService.State.Stopped -> "Installed · stopped"
                                            }
                                        },
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    // Shows the runtime's own arch when it is non-null, otherwise
                                    // the first ABI the device reports. If both are missing,
                                    // Kotlin's String plus null concatenation prints the word
                                    // null.
                                    Text(
                                        "Ubuntu + Node.js + OpenCode inside this app · " +
                                            (runtime.arch ?: Build.SUPPORTED_ABIS.firstOrNull()),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = scheme.onSurfaceVariant,
                                    )
                                }
                            }

                            // Binding the status once to st fixes the branch for this composition
                            // and lets the Installing and InstallFailed cases smart-cast to read
                            // label, progress and message.
                            when (val st = status.value) {
                                LocalRuntime.Status.Unsupported -> {
                                    // Lists every ABI the device reports, comma separated, so the
                                    // user can see why the phone counts as unsupported.
                                    Text(
                                        "OpenCode needs a 64-bit phone (ARM64). " +
                                            "This device reports: ${Build.SUPPORTED_ABIS.joinToString()}.",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = scheme.onSurfaceVariant,
                                    )
                                }

                                // Not installed and a failed install share one layout. The failure
                                // adds its message in the error colour above the same description
                                // and button.
                                LocalRuntime.Status.NotInstalled, is LocalRuntime.Status.InstallFailed -> {
                                    if (st is LocalRuntime.Status.InstallFailed) {
                                        Text(
                                            st.message,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = scheme.error,
                                        )
                                    }
                                    Text(
                                        "Downloads Ubuntu 24.04, Node.js and OpenCode " +
                                            "(about 300–500 MB) and sets everything up. " +
                                            "Keep the app open and stay on Wi-Fi. " +
                                            "Needs about 1.5 GB free space.",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = scheme.onSurfaceVariant,
                                    )
                                    // The press launches install on the caller's scope rather than
                                    // a composition-bound effect. The work therefore lives as long
                                    // as that scope, not as long as this branch stays on screen.
                                    Button(
                                        onClick = { scope.launch { installRuntime(runtime) } },
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        // The label depends only on st, so a failed install offers
                                        // "Try again" and a fresh one offers "Install". Both run
                                        // the same installRuntime call.
                                        InstallButtonLabel(st)
                                    }
                                }

                                is LocalRuntime.Status.Installing -> {
                                    Text(st.label, style = MaterialTheme.typography.bodyMedium)
                                    // The local copy gives the progress lambda a stable non-null
                                    // value. When progress is null, the indeterminate bar is drawn
                                    // instead. A non-null value is passed through as the bar's
                                    // fraction.
                                    val p = st.progress
                                    if (p != null) {
                                        LinearProgressIndicator(
                                            progress = { p },
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    } else {
                                        LinearProgressIndicator(Modifier.fillMaxWidth())
                                    }
                                    Text(
                                        "Keep the app open until this finishes.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = scheme.onSurfaceVariant,
                                    )
                                }

                                LocalRuntime.Status.Ready -> {
                                    // A server error is shown only while the server is Crashed. In
                                    // Running, Starting or Stopped, any leftover error text stays
                                    // hidden.
                                    val err = serverError.value
                                        .takeIf { server.value == LocalServerService.State.Crashed }
                                    if (err != null) {
                                        Surface(
                                            shape = RoundedCornerShape(10.dp),
                                            color = scheme.errorContainer,
                                        ) {
                                            ErrorMessage(scheme, err)
                                        }
                                    }
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Stop appears while the server is Running or Starting, so
                                        // a start can be cancelled before it completes. The other
                                        // two states, Stopped and Crashed, get the Start button.
                                        if (server.value == LocalServerService.State.Running ||
                                            server.value == LocalServerService.State.Starting
                                        ) {
                                            // Stopping is delegated to the service's
                                            // companion-style stop with the given context. The
                                            // panel changes only when the observed server state
                                            // changes.
                                            OutlinedButton(onClick = { LocalServerService.stop(context) }) {
                                                Icon(
                                                    Icons.Rounded.Stop,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                                Text(
                                                    "Stop",
                                                    modifier = Modifier.padding(start = 6.dp),
                                                )
                                            }
                                        } else {
                                            // Start is offered again after a crash, so one press
                                            // serves as the retry. The crash banner above
                                            // disappears once the state leaves Crashed.
                                            Button(onClick = { LocalServerService.start(context) }) {
                                                Icon(
                                                    Icons.Rounded.PlayArrow,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                                Text(
                                                    "Start OpenCode",
                                                    modifier = Modifier.padding(start = 6.dp),
                                                )
                                            }
                                        }
                                        // The small spinner sits beside the Stop button only
                                        // during Starting. Its vertical centring inside the
                                        // top-aligned row keeps it level with the button.
                                        if (server.value == LocalServerService.State.Starting) {
                                            CircularProgressIndicator(
                                                modifier = Modifier
                                                    .size(22.dp)
                                                    .align(Alignment.CenterVertically),
                                                strokeWidth = 2.dp,
                                            )
                                        }
                                    }
                                    // The connect controls appear only once the server reports
                                    // Running, so the app is never pointed at a server that is
                                    // still starting.
                                    if (server.value == LocalServerService.State.Running) {
                                        // When the app already uses the phone's server, the panel
                                        // shows a confirmation instead of a connect button.
                                        if (usingPhone) {
                                            Row(
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Icon(
                                                    Icons.Rounded.CheckCircle,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp),
                                                    tint = OC.extra.success,
                                                )
                                                Text(
                                                    "The app is using this phone's OpenCode",
                                                    style = MaterialTheme.typography.bodyMedium,
                                                )
                                            }
                                            // Continue is offered only when no back action was
                                            // supplied. It calls onConnected directly, without
                                            // repointing the app.
                                            if (onBack == null) {
                                                Button(
                                                    onClick = onConnected,
                                                    modifier = Modifier.fillMaxWidth(),
                                                ) { Text("Continue") }
                                            }
                                        } else {
                                            // This branch runs only when usingPhone is false, so
                                            // connectApp receives false and takes its backToPhone
                                            // path before calling onConnected.
                                            Button(
                                                onClick = {
                                                    connectApp(usingPhone, app, onConnected)
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                            ) {
                                                Icon(
                                                    Icons.Rounded.PhoneAndroid,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                                Text(
                                                    "Use this phone's OpenCode in the app",
                                                    modifier = Modifier.padding(start = 6.dp),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
    }
}

/** Downloads and sets up the phone's Ubuntu + OpenCode; progress arrives through the runtime's status. */
private suspend fun installRuntime(runtime: LocalRuntime) = runtime.install()

/**
 * Kept separate so the button's text follows the status passed in, without the button knowing
 * about install states.
 */
@Composable
private fun InstallButtonLabel(status: LocalRuntime.Status) {
    // Only InstallFailed changes the wording. NotInstalled and any other status read "Install".
    Text(if (status is LocalRuntime.Status.InstallFailed) "Try again" else "Install")
}

/** Points the app at this phone's server, or back to it, then reports the connection. */
private fun connectApp(usingPhone: Boolean, app: App, onConnected: () -> Unit) {
    // The flag selects between the store's useLocal and the app's backToPhone. Exactly one of them
    // runs before the callback.
    if (usingPhone) app.store.useLocal() else app.backToPhone()
    // The callback fires right after the repointing call returns, synchronously on the click.
    // Nothing here waits for a connection to be confirmed.
    onConnected()
}
