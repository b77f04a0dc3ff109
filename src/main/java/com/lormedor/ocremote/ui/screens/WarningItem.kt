/*
 * Shows a warning card in a lazy list when the server or the active computer can't be reached,
 * with the last error and any usable proxy. Retry calls app.events.restart() and then launches
 * st.restartSession() in the given scope. The proxy button only sets the caller-owned proxySheet
 * flag to true, and nothing here resets it. ProxyLabel picks that button's text from the proxy
 * config.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ActiveComputer
import com.lormedor.ocremote.data.AppState
import com.lormedor.ocremote.data.ProxyConfig
import com.lormedor.ocremote.ui.theme.OC

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.WarningItem(
    computer: State<ActiveComputer?>,
    lastError: State<String?>,
    proxy: State<ProxyConfig>,
    app: App,
    scope: CoroutineScope,
    st: AppState,
    proxySheet: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = OC.extra.warnBg,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // With no active computer the title uses the generic server wording; otherwise it
            // names the computer.
            Text(
                if (computer.value == null) "Can't reach the server"
                else "Can't reach ${computer.value?.name}",
                color = OC.extra.warn, style = MaterialTheme.typography.titleSmall,
            )
            // A null lastError becomes the waiting message, and the proxy line is added only when
            // the config reports usable. For example, a null error with a usable proxy gives two
            // lines.
            Text(
                (lastError.value ?: "Waiting for the network…") +
                    if (proxy.value.usable) "\nProxy: ${proxy.value.label}" else "",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // restart() runs right away on click, before restartSession() starts in the
                // launched coroutine.
                TextButton(onClick = { app.events.restart(); scope.launch { st.restartSession() } }) {
                    Text("Retry")
                }
                TextButton(onClick = { proxySheet.value = true }) { ProxyLabel(proxy) }
            }
        }
    }
}

@Composable
private fun ProxyLabel(proxy: State<ProxyConfig>) {
    val cfg = proxy.value
    // Order matters: a disabled config reads "Use proxy" even when its host is blank. Only an
    // enabled config with a non-blank host shows its label.
    Text(when {
        !cfg.enabled -> "Use proxy"
        cfg.host.isBlank() -> "Proxy…"
        else -> cfg.label
    })
}
