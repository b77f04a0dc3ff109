/*
 * Shows LoginScreen and, when it calls onNext, picks the start destination from app state and
 * navigates there with the back stack cleared.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.App
import com.lormedor.ocremote.ui.screens.LoginScreen

internal class LoginRoute(
    private val app: App,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onNext: () -> Unit = remember(app, nav) {
            {
                // Phone mode is checked first and goes to "home" only if local reports installed,
                // else "local"; otherwise a null stored config leads to "connect" and anything
                // else to "home".
                val next = when {
                    app.store.phoneMode.value -> if (app.local.installed) "home" else "local"
                    app.store.config.value == null -> "connect"
                    else -> "home"
                }
                // Replace the whole back stack with the chosen start screen.
                nav.navigate(next) { popUpTo(nav.graph.id) { inclusive = true } }
            }
        }
        LoginScreen(onNext)
    }
}
