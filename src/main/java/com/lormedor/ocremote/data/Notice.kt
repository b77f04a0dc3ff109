package com.lormedor.ocremote.data

// Server-side events: sessions finishing or failing, and permission/question
// prompts waiting for an answer.
sealed class Notice {
    data class Finished(val sessionId: String, val directory: String, val title: String) : Notice()
    /**
     * Same fields as Finished, plus the failure message.
     */
    data class Failed(
        val sessionId: String,
        val directory: String,
        val title: String,
        val message: String,
    ) : Notice()
    /**
     * Stays pending until a Resolved notice carrying this request's id arrives.
     */
    data class Permission(val req: PermissionReq, val directory: String, val title: String) : Notice()
    data class Question(val req: QuestionReq, val directory: String, val title: String) : Notice()
    // A pending prompt was resolved; identified by its request id.
    data class Resolved(val requestId: String) : Notice()
}
