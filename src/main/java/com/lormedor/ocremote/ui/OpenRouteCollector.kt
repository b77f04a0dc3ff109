package com.lormedor.ocremote.ui

import androidx.navigation.NavHostController
import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.FlowCollector

private class OpenRouteCollector(
    private val nav: NavHostController,
    private val app: App,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            val r = value // "remote" | "shared" | "claude" | "connectors" | "psync" | "designs" | "design?/file?"
            // Only these known routes navigate; any other value is ignored.
            if (r == "remote" || r == "shared" || r == "claude" || r == "connectors" ||
                r == "psync" || r == "designs" || r.startsWith("design?") || r.startsWith("file?")) {
                nav.navigate(r) { launchSingleTop = true }
            }
            // Cleared whether or not navigation happened, so the same value is not acted on again.
            app.openRoute.value = null
        }
    }
}
