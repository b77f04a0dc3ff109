/*
 * Adds the cloud history destination to a navigation graph, whose screen's one callback forwards
 * back presses to the caller's handler.
 */
package com.lormedor.ocremote.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lormedor.ocremote.ui.screens.CloudHistoryScreen

// `back` performs the back navigation for the given entry.
fun NavGraphBuilder.cloudHistoryScreenRoute(
    nav: NavHostController,
    back: (NavHostController, NavBackStackEntry) -> Unit,
) {

    // Passing this entry lets `back` act on this destination.
    composable(Routes.CLOUD_HISTORY) { backStackEntry ->
        CloudHistoryScreen(onBack = { back(nav, backStackEntry) })
    }
}
