/*
 * Wraps ConnectScreen as a navigation destination and passes it two remembered callbacks, one for
 * a finished connection and one for switching to the local screen.
 */
package com.lormedor.ocremote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lormedor.ocremote.App

class ConnectRoute(
	private val nav: NavHostController,
	private val app: App
) {
	@Composable
	operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
			val onConnected = remember(nav) {
				{
					nav.navigate("home") {
						// Because inclusive is true, the connect entry itself is removed, so
						// pressing back from home does not return here.
						popUpTo("connect") { inclusive = true }
					}
				}
			}
			val onNavigateLocal = remember(app, nav) {
				{
					// Phone mode is set before navigating, so the local screen opens with it
					// already on.
					app.store.setPhoneMode(true)
					nav.navigate("local")
				}
			}
			com.lormedor.ocremote.ui.screens.ConnectScreen(onConnected = onConnected, onNavigateLocal = onNavigateLocal)
	}
}
