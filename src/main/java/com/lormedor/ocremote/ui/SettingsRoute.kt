/*
 * Adapts SettingsScreen to navigation by building its six callbacks, each remembered with the
 * values it captures as keys. Back is handed to appScreensBack.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.App

/**
 * Settings destination. Disconnecting (with or without leaving phone mode)
 * or signing in to the cloud clears the whole back stack before moving to
 * the connect or login screen.
 */
class SettingsRoute(
	private val nav: NavHostController,
	private val app: App
) {
	@Composable
	operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
			// Entry is a key as well as nav, because the lambda captures the back-stack entry it
			// passes to appScreensBack.
			val onNavigateBack = remember(nav, entry) { { appScreensBack(nav, entry) } }
			val onDisconnect = remember(nav) {
				{
					nav.navigate("connect") {
						// popUpTo the graph id with inclusive removes every entry, so back from
						// connect leaves the app.
						popUpTo(nav.graph.id) { inclusive = true }
					}
				}
			}
			val onAddServer = remember(nav) { { nav.navigate("local") } }
			val onDisconnectLocal = remember(app, nav) {
				{
					// Phone mode is turned off before navigating, which undoes the switch that
					// ConnectRoute makes when it opens local.
					app.store.setPhoneMode(false)
					nav.navigate("connect") {
						popUpTo(nav.graph.id) { inclusive = true }
					}
				}
			}
			val onNavigateCloud = remember(nav) { { nav.navigate("cloud") } }
			val onConnectCloud = remember(nav) { { nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } } } }
			com.lormedor.ocremote.ui.screens.SettingsScreen(
				onNavigateBack = onNavigateBack,
				onDisconnect = onDisconnect,
				onAddServer = onAddServer,
				onDisconnectLocal = onDisconnectLocal,
				onNavigateCloud = onNavigateCloud,
				onConnectCloud = onConnectCloud,
			)
	}
}
