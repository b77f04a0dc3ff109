/*
 * When FileShare.open becomes true, resets it and opens the shared screen, but only while the
 * cloud account is signed in.
 */
package com.lormedor.ocremote.ui

import androidx.navigation.NavHostController
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.FileShare
import kotlinx.coroutines.flow.FlowCollector

private class OpenSharedCollector(
    private val app: App,
    private val nav: NavHostController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Reset comes before the sign-in check, so a request made while signed out is dropped.
            FileShare.open.value = false
            if (app.cloud.signedIn) {
                nav.navigate("shared") { launchSingleTop = true }
            }
        }
    }
}
