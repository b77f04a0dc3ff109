package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.R
import kotlinx.coroutines.launch

/** Sign in to (or create) the app's cloud account; [onNext] once the account lets the app in. */
@Composable
fun LoginScreen(onNext: () -> Unit) {
    val cloud = App.instance.cloud
    val scope = rememberCoroutineScope()
    val entitlement by cloud.entitlement.collectAsState()
    var email by remember { mutableStateOf(cloud.user.value?.email ?: "") }
    var password by remember { mutableStateOf("") }
    var create by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val signedIn = cloud.signedIn

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        if (signedIn && entitlement.locked) {
            // Signed in, but the trial or subscription has ended: the gate stays closed.
            Text("Your trial or subscription has ended. Renew it to keep using the app.")
            Button(onClick = {
                busy = true
                scope.launch { cloud.refresh(); busy = false; if (!cloud.needsLogin) onNext() }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Checking…" else "Check again") }
            TextButton(onClick = { cloud.signOut() }) { Text("Sign out") }
            return@Column
        }
        Text(if (create) "Create your account" else "Sign in to your account", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(email, { email = it; error = null }, label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it; error = null }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true; error = null
                scope.launch {
                    runCatching { cloud.signIn(email, password, create) }
                        .onSuccess { if (!cloud.needsLogin) onNext() }
                        .onFailure { error = it.message ?: "Couldn't sign in" }
                    busy = false
                }
            },
            enabled = !busy && email.contains('@') && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Please wait…" else if (create) "Create account" else "Sign in") }
        TextButton(onClick = { create = !create; error = null }) {
            Text(if (create) "I already have an account" else "Create an account")
        }
    }
}
