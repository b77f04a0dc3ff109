package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.PermissionReq

/** Refuses the permission request. */
private suspend fun answerReject(session: RemoteControl.Session, req: PermissionReq) {
    // The reply is always the fixed string "reject"; callers choose nothing.
    session.answer(req, "reject")
}

/** The AI panel's Deny for [req]. */
internal fun denyAsk(req: PermissionReq): suspend (RemoteControl.Session) -> Unit = { answerReject(it, req) }
