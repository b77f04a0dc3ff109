/*
 * Delegates to AppState.reloadThread for one session and directory, and lets any exception reach
 * the caller.
 */
package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.data.AppState

class ReloadThreadAction(private val st: AppState, private val sessionId: String, private val dir: String) {

    suspend operator fun invoke() {
        st.reloadThread(sessionId, dir)
    }
}
