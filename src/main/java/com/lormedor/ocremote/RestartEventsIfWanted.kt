package com.lormedor.ocremote

import com.lormedor.ocremote.data.EventStream

/**
 * Bring the event stream back up if the user still wants it live (signed in + foreground/background
 * allowed) but the stream isn't live. No-op once it's live.
 */
suspend fun restartEventsIfWanted(app: App) {
    val wanted = app.store.config.value != null &&
        (app.foreground.value || app.store.backgroundEnabled.value)
    // Restarts only when not Live, so repeated calls leave a live stream untouched.
    if (wanted && app.events.state.value != EventStream.State.Live) app.events.restart()
}
