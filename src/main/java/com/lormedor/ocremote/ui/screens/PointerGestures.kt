/*
 * Reads dragMode once at start and runs one of two gesture loops until cancelled. In drag mode,
 * dragLine holds the start and current finger positions; on release, both ends go through
 * toScreen, and if both map, a drag call is handed to act. Otherwise, pinch and pan update scale
 * and pan in place.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.lormedor.ocremote.cloud.RemoteControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Pointer input of the screen area: in drag mode a line is drawn and sent
 * as a drag on release, otherwise two-finger pan and zoom of the view.
 */
suspend fun PointerInputScope.pointerGestures(
    dragMode: MutableState<Boolean>,
    dragLine: MutableState<Pair<Offset, Offset>?>,
    shown: MutableState<Shown?>,
    box: MutableState<IntSize>,
    pan: MutableState<Offset>,
    scale: MutableFloatState,
    session: RemoteControl.Session,
    scope: CoroutineScope,
    kick: Channel<Unit>,
    snack: SnackbarHostState,
) {
    if (dragMode.value) {
        // The line is cleared before conversion, so the drawn preview disappears even when no drag
        // is sent.
        detectDragGestures(
            onDragStart = { at -> dragLine.value = at to at },
            onDragEnd = {
                val d = dragLine.value
                dragLine.value = null
                if (d == null) return@detectDragGestures
                val a = toScreen(shown, box, pan, scale, d.first) ?: return@detectDragGestures
                val b = toScreen(shown, box, pan, scale, d.second) ?: return@detectDragGestures
                act(session, scope, kick, snack) { it.drag(a.x, a.y, b.x, b.y) }
            },
            onDragCancel = { dragLine.value = null },
        ) { change, _ ->
            change.consume()
            val d = dragLine.value ?: return@detectDragGestures
            // The start stays fixed; only the end follows the finger.
            dragLine.value = d.first to change.position
        }
        return
    }

    detectTransformGestures { _, panChange, zoom, _ ->
        val ns = (scale.floatValue * zoom).coerceIn(1f, 6f)
        // Clamped to 1..6: scale 5.5 times zoom 1.2 gives 6.6, which is stored as 6.
        scale.floatValue = ns
        // Pan is limited to the area the zoomed view extends past the box
        val mx = (ns - 1f) * size.width / 2f
        val my = (ns - 1f) * size.height / 2f
        // Example: width 1000 at scale 2 gives mx 500, so pan x 480 plus 40 is stored as 500.
        pan.value = Offset((pan.value.x + panChange.x).coerceIn(-mx, mx), (pan.value.y + panChange.y).coerceIn(-my, my))
    }
}
