/*
 * Shows the connectors screen with only a back action, which calls appScreensBack with this
 * route's controller and entry and is remembered across recompositions.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.ConnectorsScreen

@Composable
internal fun AnimatedContentScope.ConnectorsRoute(entry: NavBackStackEntry, nav: NavHostController) {
    val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
    ConnectorsScreen(onBack = onBack)
}
