package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.App
import com.lormedor.ocremote.ui.screens.LocalScreen

/**
 * Local terminal route. Up returns to the previous entry (or leaves phone mode); home clears the
 * whole graph and navigates to home.
 */
class LocalRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val hasBack = nav.previousBackStackEntry != null
        // hasBack is read at composition.
        val onUp: (() -> Unit)? = if (hasBack) {
            remember(nav, entry) {
                {
                    // Only pop while this entry is still the current one.
                    val current = nav.currentBackStackEntry
                    // The id check makes a repeated tap do nothing once this entry is no longer
                    // current, and the previous-entry check never pops the last entry.
                    if (current?.id == entry.id && nav.previousBackStackEntry != null) {
                        nav.popBackStack()
                    }
                }
            }
        } else {
            // With nothing below (phone mode's first screen), up leaves phone mode for the connect screen.
            remember(nav) { { App.instance.store.setPhoneMode(false); nav.navigate("connect") { popUpTo(nav.graph.id) { inclusive = true } } } }
        }
        val onHome = remember(nav) {
            {
                nav.navigate("home") {
                    // Inclusive pop of the graph id clears the whole stack, leaving home as the
                    // only entry.
                    popUpTo(nav.graph.id) { inclusive = true }
                }
            }
        }
        LocalScreen(onBack = onUp, onConnected = onHome)
    }
}
