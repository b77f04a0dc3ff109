/*
 * Binds a navigation destination to ClaudeScreen, passing it remembered back and session-opening
 * callbacks built from the controller and the back stack entry.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.ClaudeScreen

internal class ClaudeRoute(
    private val nav: NavHostController,
    // Back handler of the nav graph.
    private val back: (NavHostController, NavBackStackEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(nav, entry) { { back(nav, entry) } }
        // Pops back to the "home" entry before pushing the session, so home stays beneath it;
        // keyed only on nav because the entry is not captured.
        val onSession: (String, String) -> Unit = remember(nav) {
            { id: String, dir: String -> nav.navigate(Routes.session(id, dir)) { popUpTo("home") } }
        }
        ClaudeScreen(onBack, onSession)
    }
}
