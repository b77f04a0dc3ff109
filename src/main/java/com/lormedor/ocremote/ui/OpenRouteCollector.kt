/*
 * Turns a route string set in app.openRoute into a navigation, then resets the flow to null so the
 * request is used once.
 */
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
            // Only these routes, or design and file routes with query arguments, are opened; other
            // non-null values are still cleared.
            if (value == "remote" || value == "shared" || value == "claude" || value == "connectors" ||
                value == "psync" || value == "designs" || value.startsWith("design?") || value.startsWith("file?")) {
                nav.navigate(value) { launchSingleTop = true }
            }
            app.openRoute.value = null
        }
    }
}
