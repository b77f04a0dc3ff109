/*
 * Shows ProjectSyncScreen with a back callback and a project-opening callback that routes through
 * Elsewhere.goTo before navigating to the chosen directory's project route.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.Elsewhere
import com.lormedor.ocremote.ui.screens.ProjectSyncScreen

internal class ProjectSyncRoute(
    private val nav: NavHostController,
    private val app: App,
    // Back handler of the nav graph.
    private val back: (NavHostController, NavBackStackEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on entry so back acts on this entry, not a stale one.
        val onBack: () -> Unit = remember(nav, entry) { { back(nav, entry) } }
        // The navigation is the lambda handed to Elsewhere.goTo with app and "phone", so whether
        // and when it runs rests on that call; keyed on app and nav since the entry is not
        // captured.
        val onProject: (String) -> Unit = remember(app, nav) {
            { dir: String -> Elsewhere.goTo(app, "phone") { nav.navigate(Routes.project(dir)) } }
        }
        ProjectSyncScreen(onBack, onProject)
    }
}
