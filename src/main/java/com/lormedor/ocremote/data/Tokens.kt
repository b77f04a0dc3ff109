/*
 * Holds five Long token counts: input, output, reasoning, cache reads and cache writes.
 */
package com.lormedor.ocremote.data

data class Tokens(val input: Long, val output: Long, val reasoning: Long, val cacheRead: Long, val cacheWrite: Long)
