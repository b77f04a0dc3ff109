/*
 * Adds the agents destination to a navigation graph, passing the route's directory argument to the
 * screen and delegating back presses to the caller's `back` handler.
 */
package com.lormedor.ocremote.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lormedor.ocremote.ui.screens.AgentsScreen

// `back` performs the back navigation for the given entry.
fun NavGraphBuilder.agentsScreenRoute(
    nav: NavHostController,
    back: (NavHostController, NavBackStackEntry) -> Unit,
) {

    // A missing argument bundle or dir yields an empty string.
    composable(Routes.AGENTS) { backStackEntry ->
        val dir = backStackEntry.arguments?.getString("dir") ?: ""
        AgentsScreen(
            projectDir = dir,
            onBack = { back(nav, backStackEntry) },
        )
    }
}
