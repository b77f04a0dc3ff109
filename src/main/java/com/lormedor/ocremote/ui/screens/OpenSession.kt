/*
 * A callable object that passes the session's id to onSession when invoked.
 */
package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.data.SessionInfo

internal class OpenSession(
    private val onSession: (String) -> Unit,
    private val session: SessionInfo,
) : () -> Unit {
    override operator fun invoke() {
        onSession(session.id)
    }
}
