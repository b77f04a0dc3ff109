/*
 * Pairs usage windows with their fetch time, which defaults to epoch milliseconds at construction.
 */
package com.lormedor.ocremote.data

data class GoUsage(
    val windows: List<UsageWindow>,
    val fetchedAt: Long = System.currentTimeMillis(),
)
