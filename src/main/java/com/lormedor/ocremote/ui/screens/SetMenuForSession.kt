/*
 * A callable object that, when invoked, stores its session in menuFor, making that session the
 * current menu target.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.runtime.MutableState
import com.lormedor.ocremote.data.SessionInfo

private class SetMenuForSession(
    private val session: SessionInfo,
    private val menuFor: MutableState<SessionInfo?>,
) : () -> Unit {
    override operator fun invoke() {
        menuFor.value = session
    }
}
