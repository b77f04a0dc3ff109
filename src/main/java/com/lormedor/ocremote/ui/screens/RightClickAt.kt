/*
 * Forwards the offset's coordinates unchanged to the session click, with the right button and
 * count 1.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.ui.geometry.Offset
import com.lormedor.ocremote.cloud.RemoteControl

/** Right-click at the offset. */
suspend fun RemoteControl.Session.rightClickAt(offset: Offset) {
    click(offset.x, offset.y, "right", 1)
}
