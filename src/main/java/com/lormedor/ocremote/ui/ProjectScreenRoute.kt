/*
 * Adds the project destination to a navigation graph, turning each screen action into a navigation
 * call and delegating back presses to the caller's `back` handler.
 */
package com.lormedor.ocremote.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lormedor.ocremote.ui.screens.ProjectScreen

// `back` performs the back navigation for the given entry.
fun NavGraphBuilder.projectScreenRoute(
    nav: NavHostController,
    back: (NavHostController, NavBackStackEntry) -> Unit,
) {

    composable(Routes.PROJECT) { backStackEntry ->
        val rawDir = backStackEntry.arguments?.getString("dir") ?: ""
        // The directory read here, empty when absent, is reused for the session, files and agents
        // routes.
        ProjectScreen(
            directory = rawDir,
            onBack = { back(nav, backStackEntry) },
            onSession = { id -> nav.navigate(Routes.session(id, rawDir)) },
            onFiles = { nav.navigate(Routes.files(rawDir)) },
            onActivity = { nav.navigate("activity") },
            onAgents = { nav.navigate(Routes.agents(rawDir)) },
        )
    }
}
