package com.lormedor.ocremote.ui.theme

import androidx.compose.runtime.Composable

/** Access the app's extra semantic colors anywhere in a Composable. */
object OC {
    /**
     * Readable only during composition. Without an OCTheme above the caller, this yields the dark
     * palette.
     */
    val extra: Extra
        @Composable get() = LocalExtra.current
}
