/*
 * Reads the design id and "on" value from the back stack entry's arguments and shows
 * DesignEditorScreen with a remembered back callback.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.ui.screens.DesignEditorScreen

internal class DesignEditorRoute(
    private val nav: NavHostController,
    // Back handler of the nav graph.
    private val back: (NavHostController, NavBackStackEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing id becomes an empty string and a missing "on" falls back to "phone", so the
        // screen always receives non-null strings.
        val id = entry.arguments?.getString("id").orEmpty()
        val on = entry.arguments?.getString("on") ?: "phone"
        val onBack: () -> Unit = remember(nav, entry) { { back(nav, entry) } }
        DesignEditorScreen(id, on, onBack)
    }
}
