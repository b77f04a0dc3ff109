/*
 * Reads the file path and location from the back-stack entry's arguments and shows the file viewer
 * with a remembered back action.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.components.FileViewerScreen

@Composable
internal fun AnimatedContentScope.FileViewerRoute(entry: NavBackStackEntry, nav: NavHostController) {
    // A missing path or missing arguments bundle becomes an empty string, not null.
    val path = entry.arguments?.getString("path").orEmpty()
    // With no "on" argument the viewer gets "phone".
    val on = entry.arguments?.getString("on") ?: "phone"
    val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
    FileViewerScreen(path = path, on = on, onBack = onBack)
}
