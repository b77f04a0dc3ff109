package com.lormedor.ocremote.ui.components

/** One row of a rendered diff with its old and new line numbers, where they apply. */
data class DiffLine(val kind: DiffKind, val text: String, val oldLine: Int? = null, val newLine: Int? = null) {
    val oldNo get() = oldLine
    val newNo get() = newLine
}
