/*
 * Binds the connections screen to navigation. Each callback is a lambda kept by remember, so
 * recomposition passes the same instances. Four callbacks push a fixed route, and back goes
 * through appScreensBack.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.ConnectionsScreen

@Composable
internal fun AnimatedContentScope.ConnectionsRoute(entry: NavBackStackEntry, nav: NavHostController) {
    // Keyed on entry as well as nav, because the back action acts on this particular back-stack
    // entry.
    val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
    val onLocal = remember(nav) { { nav.navigate("local") } }
    val onSettings = remember(nav) { { nav.navigate("settings") } }
    val onShared = remember(nav) { { nav.navigate("shared") } }
    val onRemote = remember(nav) { { nav.navigate("remote") } }
    ConnectionsScreen(
        onBack = onBack,
        onLocal = onLocal,
        onSettings = onSettings,
        onShared = onShared,
        onRemote = onRemote,
    )
}
