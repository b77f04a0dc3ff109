/*
 * Adapts HomeScreen to navigation by giving it one callback per destination it can open. Each
 * callback only calls nav.navigate and pops nothing, so the home entry stays on the back stack and
 * back returns here.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeRoute(
	private val nav: NavHostController
) {
	@Composable
	operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
			// Each lambda is remembered with nav as its key, so recomposition hands HomeScreen the
			// same instances until the controller changes.
			val onOpenProject = remember(nav) { { directory: String -> nav.navigate(Routes.project(directory)) } }
			val onOpenSession = remember(nav) { { id: String, directory: String -> nav.navigate(Routes.session(id, directory)) } }
			val onNavigateBrowser = remember(nav) { { nav.navigate("browse") } }
			val onNavigateSettings = remember(nav) { { nav.navigate("settings") } }
			val onNavigateActivity = remember(nav) { { nav.navigate("activity") } }
			// Unlike the plain string routes nearby, this route is built through Routes.agents,
			// here with an empty argument.
			val onNavigateAgentEditor = remember(nav) { { nav.navigate(Routes.agents("")) } }
			// Unlike the local callback in ConnectRoute, this one opens local without changing
			// phone mode.
			val onNavigateLocal = remember(nav) { { nav.navigate("local") } }
			val onNavigateConnections = remember(nav) { { nav.navigate("connections") } }
			val onNavigateShared = remember(nav) { { nav.navigate("shared") } }
			val onNavigateRemote = remember(nav) { { nav.navigate("remote") } }
			com.lormedor.ocremote.ui.screens.HomeScreen(onOpenProject = onOpenProject, onOpenSession = onOpenSession, onNavigateBrowser = onNavigateBrowser, onNavigateSettings = onNavigateSettings, onNavigateActivity = onNavigateActivity, onNavigateAgentEditor = onNavigateAgentEditor, onNavigateLocal = onNavigateLocal, onNavigateConnections = onNavigateConnections, onNavigateShared = onNavigateShared, onNavigateRemote = onNavigateRemote)
	}
}
