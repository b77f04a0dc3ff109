/*
 * Shows a card that takes the Command Code agent through install, sign-in and a test run. It
 * collects CommandCode's state and test output and ToolServer's pending URL, and draws one branch
 * for each state. Buttons only call CommandCode actions such as install, saveKey, login, test,
 * signOut, cancel and dismiss, and the card redraws when those flows emit new values. A refresh is
 * asked for once when the card enters composition. The private Output helper draws the monospace
 * boxes used for test output and failure messages.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lormedor.ocremote.agents.CommandCode
import com.lormedor.ocremote.assist.PhoneTools
import com.lormedor.ocremote.assist.ToolServer
import com.lormedor.ocremote.ui.components.LoadingRing
import com.lormedor.ocremote.ui.theme.OC

/**
 * Card to install Command Code, sign in to it and test that it runs.
 */
@Composable
fun CommandCodeCard() {
    val cs = MaterialTheme.colorScheme
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so the card stops updating while the app is in the background.
    val state by CommandCode.state.collectAsStateWithLifecycle()
    val test by CommandCode.testOutput.collectAsStateWithLifecycle()
    // Read only in the Working branch, where a non-null URL offers the sign-in page during a
    // "login" run.
    val pendingUrl by ToolServer.pendingUrl.collectAsStateWithLifecycle()
    // The typed API key lives only in this composition: remember, unlike rememberSaveable, loses
    // it when the activity is recreated, and Save clears it on purpose.
    var key by remember { mutableStateOf("") }

    // LaunchedEffect(Unit) runs once each time the card enters composition, not on every
    // recomposition; leaving the screen and coming back refreshes again.
    LaunchedEffect(Unit) { CommandCode.refresh() }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cs.surfaceContainer,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    Modifier.size(44.dp).background(cs.primary.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Terminal, null, tint = cs.primary) }
                Column(Modifier.weight(1f)) {
                    Text("Command Code", style = MaterialTheme.typography.titleMedium)
                    Text(
                        when (val s = state) {
                            CommandCode.State.NotInstalled -> "Not installed"
                            is CommandCode.State.Ready ->
                                "Installed · ${s.version}" + if (s.signedIn) " · signed in" else " · not signed in"
                            is CommandCode.State.Working -> when (s.what) {
                                "install" -> "Installing…"
                                "login" -> "Signing in…"
                                else -> "Testing…"
                            }
                            is CommandCode.State.Failed -> "Something went wrong"
                        },
                        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            when (val s = state) {
                CommandCode.State.NotInstalled -> {
                    Text(
                        "A second coding agent that runs beside OpenCode in the same Ubuntu, on the same project folders. It needs its own Command Code account.",
                        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = { CommandCode.install() }) { Text("Install Command Code") }
                }

                is CommandCode.State.Working -> {
                    // Shows the latest progress line reported in s.line, which takes the remaining
                    // width beside the spinner.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        LoadingRing(size = 28.dp)
                        Text(s.line, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    }
                    // This hint appears only during install, which is also the one kind of work
                    // that offers no Cancel button below.
                    if (s.what == "install") {
                        Text("Keep the app open until this finishes.", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The sign-in button needs both a pending URL and a "login" run; if either
                        // is missing, nothing is drawn here.
                        pendingUrl?.let { url ->
                            if (s.what == "login") OutlinedButton(onClick = { PhoneTools.openLink(url) }) { Text("Open sign-in page") }
                        }
                        // Cancel is offered for login and test runs but never for install.
                        if (s.what != "install") TextButton(onClick = { CommandCode.cancel() }) { Text("Cancel") }
                    }
                }

                is CommandCode.State.Ready -> {
                    // A signed-out Ready state offers two ways in: paste an API key, or start a
                    // browser login.
                    if (!s.signedIn) {
                        Text(
                            "Sign in with an API key: create one in Command Code Studio (commandcode.ai) and paste it here.",
                            color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                        )
                        // PasswordVisualTransformation masks the key on screen only; the stored
                        // text in key stays readable.
                        OutlinedTextField(
                            value = key, onValueChange = { key = it },
                            label = { Text("API key") },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Save is disabled for empty or whitespace-only input. The field is
                            // cleared right after the key is handed to saveKey, whatever the save
                            // result.
                            Button(onClick = { CommandCode.saveKey(key); key = "" }, enabled = key.isNotBlank()) {
                                Text("Save key")
                            }
                            // Starting a browser login should move the state to Working with what
                            // "login", where the pending-URL button above appears.
                            TextButton(onClick = { CommandCode.login() }) { Text("Sign in in the browser instead") }
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Rounded.CheckCircle, null, tint = OC.extra.success, modifier = Modifier.size(18.dp))
                            Text("Ready to try", style = MaterialTheme.typography.bodyMedium)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Button(onClick = { CommandCode.test() }) { Text("Test it") }
                            TextButton(onClick = { CommandCode.signOut() }) { Text("Sign out") }
                        }
                    }
                    // Test output is shown whenever CommandCode has one, whether or not the user
                    // is signed in.
                    test?.let { Output(it, error = false) }

                    // Reinstall is offered in every Ready state and calls the same install action
                    // as a first install.
                    TextButton(onClick = { CommandCode.install() }) { Text("Reinstall") }
                    Text(
                        "This step checks that Command Code runs on this phone. Chatting with it in the app, and letting it and OpenCode pass work to each other, come next.",
                        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }

                is CommandCode.State.Failed -> {
                    // The failure message is shown in error style. Try again only calls dismiss,
                    // and CommandCode decides which state comes next.
                    Output(s.message, error = true)
                    OutlinedButton(onClick = { CommandCode.dismiss() }) { Text("Try again") }
                }
            }
        }
    }
}

/**
 * Error boxes use the error container colours and no border. Normal boxes use the lowest surface
 * container with a thin outline. Both use 12 sp monospace text, so command output keeps its column
 * alignment.
 */
@Composable
private fun Output(text: String, error: Boolean) {
    val cs = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = if (error) cs.errorContainer else cs.surfaceContainerLowest,
        border = if (error) null else BorderStroke(1.dp, cs.outlineVariant),
    ) {
        Text(
            text,
            Modifier.padding(10.dp),
            color = if (error) cs.onErrorContainer else cs.onSurface,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}
