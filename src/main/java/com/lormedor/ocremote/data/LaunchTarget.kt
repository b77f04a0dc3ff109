package com.lormedor.ocremote.data

/**
 * Target of a new chat's first prompt; [label] is the mention if set, else the agent.
 */
data class LaunchTarget(
    val agent: String,
    /** Agent name to @-mention in the prompt, else null. */
    val mention: String? = null,
) {
    /**
     * An empty mention is non-null, so it still wins over agent.
     */
    val label: String get() = mention ?: agent
}
