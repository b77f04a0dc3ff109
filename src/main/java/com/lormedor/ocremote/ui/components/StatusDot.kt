package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.lormedor.ocremote.ui.theme.OC

/** State shown by a [StatusDot]. */
enum class Dot { Busy, Error, Attention }

/** A filled circle in the colour of [dot]. */
@Composable
fun StatusDot(dot: Dot, size: Dp) {
    val c = when (dot) {
        Dot.Busy -> MaterialTheme.colorScheme.primary
        Dot.Error -> MaterialTheme.colorScheme.error
        Dot.Attention -> OC.extra.warn
    }
    Box(Modifier.size(size).background(c, CircleShape))
}
