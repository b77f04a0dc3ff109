/*
 * Builds the files destination: takes the directory argument from the back stack entry, using an
 * empty string when it is absent, and shows FilesScreen with a back callback that delegates to
 * appScreensBack.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.FilesScreen

class FilesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val dir = entry.arguments?.getString("dir") ?: ""
        val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
        FilesScreen(directory = dir, onBack = onBack)
    }
}
