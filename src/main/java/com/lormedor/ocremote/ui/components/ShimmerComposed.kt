/*
 * Builds a background modifier for placeholders: a flat fill when reduced motion is on, otherwise
 * a looping diagonal gradient band painted beneath the content.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

// Skeleton rows sweep a highlight across themed placeholder surfaces; with reduced
// motion they get a flat fill instead.
internal object ShimmerComposed {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        val reduce = rememberReduceMotion()
        val base = MaterialTheme.colorScheme.surfaceContainerHigh
        val hi = MaterialTheme.colorScheme.surfaceContainerHighest
        if (reduce) return modifier.background(base)
        val t = rememberInfiniteTransition(label = "shimmer")
        // x climbs linearly from -1 to 2 every 1300 ms and restarts, so the band begins left of
        // the element and exits past its right edge.
        val x by t.animateFloat(
            -1f,
            2f,
            infiniteRepeatable<Float>(tween(1300, easing = LinearEasing)),
            label = "x",
        )
        return modifier.drawWithContent {
            val w = size.width
            drawRect(
                Brush.linearGradient(
                    listOf(base, hi, base),
                    Offset(x * w - w * .6f, 0f),
                    Offset(x * w, size.height),
                ),
            )
            // Content draws after the gradient, so the shimmer stays behind child content.
            drawContent()
        }
    }
}
