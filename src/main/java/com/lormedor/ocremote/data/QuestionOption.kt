/*
 * Pairs an option's display label with an optional description.
 */
package com.lormedor.ocremote.data

data class QuestionOption(val label: String, val description: String?)
