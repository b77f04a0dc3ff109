package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.PermissionReq

/** Allows the permission request once. */
internal suspend fun answerOnce(session: RemoteControl.Session, req: PermissionReq) {
    // The reply is always the fixed string "once"; callers choose nothing.
    session.answer(req, "once")
}

/** The AI panel's Allow for [req]. */
internal fun allowAsk(req: PermissionReq): suspend (RemoteControl.Session) -> Unit = { answerOnce(it, req) }
