package com.lormedor.ocremote.data

// A single question with its selectable options.
data class QuestionItem(val question: String, val header: String?, val options: List<QuestionOption>, val multiple: Boolean)
