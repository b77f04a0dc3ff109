package com.lormedor.ocremote.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.ui.components.ConnectOrbPhaseIcon
import com.lormedor.ocremote.ui.components.HeroPhase
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Point the app at an OpenCode server (checked before it is saved), or use this phone instead. */
@Composable
fun ConnectScreen(onConnected: () -> Unit, onNavigateLocal: () -> Unit) {
    val app = App.instance
    val scope = rememberCoroutineScope()
    val cur = app.store.config.value
    var url by remember { mutableStateOf(cur?.url ?: "http://") }
    var user by remember { mutableStateOf(cur?.username ?: "opencode") }
    var password by remember { mutableStateOf(cur?.password ?: "") }
    var phase by remember { mutableStateOf(HeroPhase.Idle) }
    var error by remember { mutableStateOf<String?>(null) }
    val cs = MaterialTheme.colorScheme

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp).background(cs.primary, CircleShape), contentAlignment = Alignment.Center) {
            AnimatedContent(phase, label = "orb") { ph -> ConnectOrbPhaseIcon(cs)(this, ph) }
        }
        Text("Connect to OpenCode", style = MaterialTheme.typography.headlineSmall)
        Text("The address of `opencode serve` on your computer or server.",
            style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant)
        OutlinedTextField(url, { url = it.trim(); error = null }, label = { Text("Server URL") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(user, { user = it.trim() }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = cs.error) }
        Button(
            onClick = {
                val cfg = ServerConfig(url.trimEnd('/'), user.ifBlank { "opencode" }, password)
                phase = HeroPhase.Connecting; error = null
                scope.launch {
                    // The server must answer its health check before it is saved.
                    runCatching { app.api.get("/global/health", config = cfg) as? JsonObject }
                        .onSuccess {
                            phase = HeroPhase.Connected
                            app.switchServer { app.store.save(cfg) }
                            onConnected()
                        }
                        .onFailure { phase = HeroPhase.Stopped; error = it.message ?: "Couldn't reach the server" }
                }
            },
            enabled = phase != HeroPhase.Connecting && Regex("^https?://.+").matches(url),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (phase == HeroPhase.Connecting) "Connecting…" else "Connect") }
        OutlinedButton(onClick = onNavigateLocal, modifier = Modifier.fillMaxWidth()) { Text("Use this phone instead") }
    }
}
