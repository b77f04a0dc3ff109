/*
 * Builds the diff destination by taking the session id and directory from the back stack entry's
 * arguments and passing them, with a back callback that delegates to appScreensBack, to
 * DiffScreen.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.DiffScreen

class DiffRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id") ?: ""
        val dir = entry.arguments?.getString("dir") ?: ""
        // Keyed on nav and entry, so recomposition reuses one lambda.
        val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
        DiffScreen(sessionId = id, directory = dir, onBack = onBack)
    }
}
