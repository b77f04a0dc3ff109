/*
 * Opens the session named by a pending deep link of session id and directory once the store has a
 * config, then clears the link.
 */
package com.lormedor.ocremote.ui

import androidx.navigation.NavHostController
import com.lormedor.ocremote.App
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

private class SessionDeepLinkCollector(
    private val app: App,
    private val nav: NavHostController,
    private val deepLink: MutableStateFlow<Pair<String, String>?>,
) : FlowCollector<Pair<String, String>?> {
    override suspend fun emit(value: Pair<String, String>?) {
        // Without a config the link is not consumed and stays set.
        if (value != null && app.store.config.value != null) {
            // A blank directory falls back to the known session's directory, or an empty string;
            // e.g. ("abc", "") uses sessions["abc"].directory.
            val dir = value.second.ifBlank {
                app.state.sessions.value[value.first]?.directory ?: ""
            }
            nav.navigate(Routes.session(value.first, dir)) { launchSingleTop = true }
            deepLink.value = null // consume
        }
    }
}
