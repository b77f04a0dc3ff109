package com.lormedor.ocremote.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Fades and slides a list row in the first time [key] is shown, staggered by [index]. Keys in
 * [seen] show at once, so rows scrolled back into view don't animate again.
 */
fun Modifier.appear(key: Any, index: Int, seen: MutableSet<Any>): Modifier = composed {
    val anim = remember(key) { Animatable(if (key in seen) 1f else 0f) }
    LaunchedEffect(key) {
        seen.add(key)
        if (anim.value < 1f) appearAfterDelay(index, anim)
    }
    graphicsLayer {
        alpha = anim.value
        translationY = (1f - anim.value) * 24.dp.toPx()
    }
}
