package com.lormedor.ocremote.ui.screens

import androidx.compose.ui.geometry.Offset
import com.lormedor.ocremote.cloud.RemoteControl

/** Click with the default button and count at the offset. */
suspend fun RemoteControl.Session.clickAt(offset: Offset) {
    // Button and count are left to the defaults of click.
    click(offset.x, offset.y)
}
