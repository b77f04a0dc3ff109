/*
 * Builds the session destination, whose callbacks lead forward to the diff and files routes for
 * the same session and directory, or back through appScreensBack.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.SessionScreen

/**
 * Session screen route. Reads the session id and directory from the
 * entry arguments and wires back, diff and files navigation.
 */
class SessionRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id") ?: ""
        val dir = entry.arguments?.getString("dir") ?: ""

        val onBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
        // Keys include id and dir so the remembered lambda is rebuilt when the arguments change,
        // instead of navigating with stale values.
        val onDiff = remember(nav, id, dir) { { nav.navigate(Routes.diff(id, dir)) } }
        val onFiles = remember(nav, dir) { { nav.navigate(Routes.files(dir)) } }

        SessionScreen(
            sessionId = id,
            directory = dir,
            onBack = onBack,
            onDiff = onDiff,
            onFiles = onFiles,
        )
    }
}
