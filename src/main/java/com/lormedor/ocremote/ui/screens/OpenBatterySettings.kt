/*
 * Opens the system dialog that asks to exempt this app from battery optimization, and falls back
 * to the general optimization list if that cannot start.
 */
package com.lormedor.ocremote.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.BoxScope

class OpenBatterySettings(private val scope: BoxScope, private val context: Context) {

    operator fun invoke() {
        try {
            // The package URI names this app, so the dialog targets it.
            context.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
        } catch (_: Throwable) {
            // Direct request unavailable: fall back to the general battery optimization list
            try {
                // If this also throws, nothing happens and no feedback is shown.
                context.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Throwable) {
            }
        }
    }
}
