package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.DesignsScreen

internal class DesignsRoute(
    private val nav: NavHostController,
    // Back handler of the nav graph.
    private val back: (NavHostController, NavBackStackEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on entry so back always acts on this screen's own back stack entry.
        val onBack: () -> Unit = remember(nav, entry) { { back(nav, entry) } }
        // The editor route reads id and on back as query arguments.
        val onOpen: (String, String) -> Unit = remember(nav) {
            { id: String, on: String -> nav.navigate("design?id=$id&on=$on") }
        }
        DesignsScreen(onBack, onOpen)
    }
}
