/*
 * Pairs a key and display label with a Double percent and a nullable resetsAt Long.
 */
package com.lormedor.ocremote.data

data class UsageWindow(
    val key: String,
    val label: String,       // human label
    val percent: Double,
    val resetsAt: Long?,
)
