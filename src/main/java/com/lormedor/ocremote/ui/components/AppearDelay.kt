package com.lormedor.ocremote.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay
import kotlin.math.min

// List-entrance stagger: wait by index (capped at 10 steps), then animate in.
suspend fun appearAfterDelay(index: Int, a: Animatable<Float, AnimationVector1D>) {
    // Index 3 waits 135 ms; index 10 and beyond all wait 450 ms.
    delay(min(index, 10) * 45L)
    a.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
}
