/*
 * Groups an indent, a marker string and text into one immutable value.
 */
package com.lormedor.ocremote.ui.components

data class ListItem(
    val indent: Int,
    val marker: String,
    val text: String,
)
