package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.RemoteScreen

internal class RemoteRoute(
    private val nav: NavHostController,
    // Back handler of the nav graph.
    private val back: (NavHostController, NavBackStackEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav and entry so back pops this entry; back is the screen's only action.
        val onBack: () -> Unit = remember(nav, entry) { { back(nav, entry) } }
        RemoteScreen(onBack)
    }
}
