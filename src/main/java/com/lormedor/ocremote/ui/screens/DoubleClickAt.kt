/*
 * Forwards the offset's coordinates unchanged to the session click, with button and count fixed.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.ui.geometry.Offset
import com.lormedor.ocremote.cloud.RemoteControl

/** Left double-click at the offset. */
suspend fun RemoteControl.Session.doubleClickAt(offset: Offset) {
    click(offset.x, offset.y, "left", 2)
}
