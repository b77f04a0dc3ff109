package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.BrowseScreen

/**
 * Browse route. Same `invoke(scope, entry)` shape as the other routes;
 * the nav controller is captured here and passed to the screen as callbacks.
 */
class BrowseRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
        // Keyed only on nav because the directory arrives as the lambda's parameter, not a
        // captured value.
        val onProject = remember(nav) {
            { dir: String ->
                // Jumping into a project pops back to home and then
                // navigates to the project route.
                nav.navigate(Routes.project(dir)) {
                    // Without inclusive, home stays on the stack and everything above it is
                    // removed, so back from the project lands on home.
                    popUpTo("home")
                }
            }
        }
        BrowseScreen(onBack = onBack, onOpen = onProject)
    }
}
