/*
 * Adds the activity destination to a navigation graph, delegating back presses to the caller's
 * `back` handler together with this entry.
 */
package com.lormedor.ocremote.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lormedor.ocremote.ui.screens.ActivityScreen

// `back` performs the back navigation for the given entry.
fun NavGraphBuilder.activityScreenRoute(
    nav: NavHostController,
    back: (NavHostController, NavBackStackEntry) -> Unit,
) {

    // Opening a session pushes a route built from the session id and its directory.
    composable(Routes.ACTIVITY) { backStackEntry ->
        ActivityScreen(
            onBack = { back(nav, backStackEntry) },
            onOpenSession = { id, dir -> nav.navigate(Routes.session(id, dir)) },
        )
    }
}
