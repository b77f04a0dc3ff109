package com.lormedor.ocremote.data

/**
 * Live activity of one agent session.
 */
data class Activity(
    val sessionId: String,
    val agent: String? = null,
    val modelId: String? = null,
    // The most recent tool calls, newest last.
    val steps: List<Part.Tool> = emptyList(),
    // Latest session status phase.
    val phase: String = "",
    val tokensOut: Long = 0,
    val cost: Double = 0.0,
    val updatedAt: Long = System.currentTimeMillis(),
    // Label of the launch target that started this session.
    val label: String? = null,
) {
    /** The latest running or pending tool call, or null if there is none. */
    val current: Part.Tool? get() = steps.lastOrNull { it.status == "running" || it.status == "pending" }
}
