/*
 * Holds one Color for each extra role outside Material's ColorScheme, and the theme supplies a
 * light and a dark instance.
 */
package com.lormedor.ocremote.ui.theme

import androidx.compose.ui.graphics.Color

data class Extra(
    val add: Color,
    val addBg: Color,
    val del: Color,
    val delBg: Color,
    val warn: Color,
    val warnBg: Color,
    val success: Color,
    val codeBg: Color,
    val userBubble: Color,
    val onUserBubble: Color,
    val subtle: Color,
)
