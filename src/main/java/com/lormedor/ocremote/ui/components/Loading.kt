/*
 * Loading visuals for Compose: a spinner, hopping dots, shimmering skeleton placeholders and a
 * pulsing border, plus a check of the system animator scale. runningBorder reads that check and
 * draws a steady border when animations are off; BouncingDots does not read it. The skeleton
 * blocks apply ShimmerComposed through a composed modifier after clipping to their shape.
 */
package com.lormedor.ocremote.ui.components

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether the system asks for no animations (animator duration scale set to 0). */
@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    // Read once and remembered per context, so a change to the setting is not picked up by a
    // caller that is already composed.
    return remember(ctx) {
        // A missing setting falls back to 1f, which counts as motion allowed; only an exact 0
        // means reduce.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/** Indeterminate spinner of the given size. */
@Composable
fun LoadingRing(size: Dp) {
    // The stroke scales with the size, e.g. 40 dp gives a 4 dp stroke.
    CircularProgressIndicator(Modifier.size(size), strokeWidth = size / 10)
}

/** Three dots hopping one after another. */
@Composable
fun BouncingDots(dotSize: Dp = 6.dp) {
    val t = rememberInfiniteTransition(label = "dots")
    val color = MaterialTheme.colorScheme.primary
    Row(horizontalArrangement = Arrangement.spacedBy(dotSize * 0.8f), verticalAlignment = Alignment.CenterVertically) {
        // Each dot runs the same 420 ms rise-and-fall cycle, delayed by 140 ms per index (0, 140,
        // 280 ms), so the dots lift one after another.
        repeat(3) { i ->
            val y by t.animateFloat(
                0f, 1f,
                infiniteRepeatable(tween(420, delayMillis = i * 140, easing = LinearEasing), RepeatMode.Reverse),
                label = "dot$i",
            )
            // The offset is negative, so each dot moves up by as much as one dot size at the top
            // of its cycle.
            Box(Modifier.offset(y = -dotSize * y).size(dotSize).background(color, CircleShape))
        }
    }
}

/** A shimmering placeholder shaped by [modifier] with corner [radius]. */
@Composable
fun SkeletonBlock(modifier: Modifier, radius: Dp) {
    // The clip comes first, so the shimmer drawn afterwards stays inside the rounded corners.
    Box(modifier.clip(RoundedCornerShape(radius)).composed { ShimmerComposed(this) })
}

/** Placeholder for a chat while its first page loads: alternating bubble shapes. */
@Composable
fun SkeletonChat(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Each of the three rounds draws a short right-aligned block followed by a taller
        // full-width one.
        repeat(3) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                SkeletonBlock(Modifier.fillMaxWidth(0.6f).height(44.dp), 18.dp)
            }
            SkeletonBlock(Modifier.fillMaxWidth().height(88.dp), 14.dp)
        }
    }
}

/** While [enabled], the border of [shape] pulses in the primary colour. */
fun Modifier.runningBorder(enabled: Boolean, shape: Shape): Modifier = composed {
    // When disabled, returns the modifier unchanged, so no transition is created.
    if (!enabled) return@composed this
    val c = MaterialTheme.colorScheme.primary
    // With reduced motion, the border is drawn steady at full primary colour.
    if (rememberReduceMotion()) return@composed border(1.5.dp, c, shape)
    val t = rememberInfiniteTransition(label = "border")
    // Alpha goes linearly from 0.2 to 1 over 900 ms and back, forever.
    val a by t.animateFloat(.2f, 1f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "a")
    border(1.5.dp, c.copy(alpha = a), shape)
}
