package com.lormedor.ocremote.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.lormedor.ocremote.cloud.LinkedComputer
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.ActiveComputer
import com.lormedor.ocremote.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private fun readActive(active: State<ActiveComputer?>): ActiveComputer? =
    active.value

private fun readComputers(computers: MutableState<List<LinkedComputer>?>): List<LinkedComputer>? =
    computers.value

private fun writeComputers(
    computers: MutableState<List<LinkedComputer>?>,
    value: List<LinkedComputer>?,
) {
    computers.value = value
}

private fun readLoadError(loadError: MutableState<String?>): String? = loadError.value

private fun writeLoadError(
    loadError: MutableState<String?>,
    value: String?,
) {
    loadError.value = value
}

private fun writeReload(
    reload: MutableIntState,
    value: Int,
) {
    reload.intValue = value
}

private fun readReload(reload: MutableIntState): Int = reload.intValue

private fun readPcId(pcId: MutableState<String?>): String? = pcId.value

private fun writePcId(
    pcId: MutableState<String?>,
    value: String?,
) {
    pcId.value = value
}

private fun readPickPc(pickPc: MutableState<Boolean>): Boolean = pickPc.value

private fun writePickPc(
    pickPc: MutableState<Boolean>,
    value: Boolean,
) {
    pickPc.value = value
}

private fun readInfo(info: MutableState<RemoteControl.Info?>): RemoteControl.Info? =
    info.value

private fun writeInfo(
    info: MutableState<RemoteControl.Info?>,
    value: RemoteControl.Info?,
) {
    info.value = value
}

private fun readShown(shown: MutableState<Shown?>): Shown? =
    shown.value

private fun writeShown(
    shown: MutableState<Shown?>,
    value: Shown?,
) {
    shown.value = value
}

private fun readProblem(problem: MutableState<String?>): String? =
    problem.value

private fun writeProblem(
    problem: MutableState<String?>,
    value: String?,
) {
    problem.value = value
}

private fun readLive(live: MutableState<Boolean>): Boolean =
    live.value

private fun writeLive(
    live: MutableState<Boolean>,
    value: Boolean,
) {
    live.value = value
}

private fun readSharp(sharp: MutableState<Boolean>): Boolean =
    sharp.value

private fun writeSharp(
    sharp: MutableState<Boolean>,
    value: Boolean,
) {
    sharp.value = value
}

private fun readDirect(direct: MutableState<Boolean>): Boolean =
    direct.value

private fun writeDirect(
    direct: MutableState<Boolean>,
    value: Boolean,
) {
    direct.value = value
}

/**
 * Runs one remote action on scope. On success it can show the done message and then asks for a
 * fresh picture through kick. On failure it shows a snackbar and never rethrows, except on
 * cancellation.
 */
private fun act(
    session: RemoteControl.Session?,
    scope: CoroutineScope,
    kick: Channel<Unit>,
    snack: androidx.compose.material3.SnackbarHostState,
    done: String? = null,
    what: suspend (RemoteControl.Session) -> Any?,
) {
    // With no session nothing is launched and no snackbar is shown.
    val live = session ?: return
    scope.launch {
        try {
            what(live)
            // The snackbar runs as a child coroutine because showSnackbar suspends until it is
            // dismissed. Awaiting it here would hold up the refresh.
            done?.let { launch { snack.showSnackbar(it) } }
            // Give the computer a moment to repaint, then ask for a fresh picture.
            delay(220)
            // trySend never suspends. If kick cannot take the signal right now, it is dropped
            // instead of waited on.
            kick.trySend(Unit)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope is not swallowed by the catch-all below.
            throw e
        } catch (e: ApiException) {
            // Falls back to fixed text when the error carries no message.
            snack.showSnackbar(e.message ?: "That did not work")
        } catch (_: Exception) {
            // Any other failure is reported as the computer being unreachable.
            snack.showSnackbar("Couldn't reach ${live.pc.name}")
        }
    }
}

// Zoom state. [scale] multiplies the picture around the screen centre;
// [pan] slides it afterwards, in View pixels. Mapping a touch back onto
// the image undoes them in reverse order:
//     touch→image = fit⁻¹ · scale⁻¹ · pan⁻¹ · p
private fun readScale(scale: MutableFloatState): Float = scale.floatValue

private fun writeScale(
    scale: MutableFloatState,
    value: Float,
) {
    scale.floatValue = value
}

private fun readPan(pan: MutableState<Offset>): Offset = pan.value

private fun writePan(
    pan: MutableState<Offset>,
    value: Offset,
) {
    pan.value = value
}

private fun readBox(box: MutableState<IntSize>): IntSize = box.value

private fun writeBox(
    box: MutableState<IntSize>,
    value: IntSize,
) {
    box.value = value
}

private fun readDragMode(dragMode: MutableState<Boolean>): Boolean =
    dragMode.value

private fun writeDragMode(
    dragMode: MutableState<Boolean>,
    value: Boolean,
) {
    dragMode.value = value
}

private fun readDragLine(dragLine: MutableState<Pair<Offset, Offset>?>): Pair<Offset, Offset>? =
    dragLine.value

private fun writeDragLine(
    dragLine: MutableState<Pair<Offset, Offset>?>,
    value: Pair<Offset, Offset>?,
) {
    dragLine.value = value
}

private fun readMark(mark: MutableState<Offset?>): Offset? =
    mark.value

private fun writeMark(
    mark: MutableState<Offset?>,
    value: Offset?,
) {
    mark.value = value
}

private fun readLastPoint(lastPoint: MutableState<Offset>): Offset =
    lastPoint.value

private fun writeLastPoint(
    lastPoint: MutableState<Offset>,
    value: Offset,
) {
    lastPoint.value = value
}

private fun toScreen(
    shown: MutableState<Shown?>,
    box: MutableState<IntSize>,
    pan: MutableState<Offset>,
    scale: MutableFloatState,
    p: Offset,
): Offset? {
    val live = readShown(shown) ?: return null
    val size = readBox(box)
    // Before the first layout the box is 0×0. Returning null here avoids dividing by a zero size
    // in fit.
    if (size.width == 0 || size.height == 0) return null
    val bw = size.width.toFloat()
    val bh = size.height.toFloat()
    val r = fit(bw, bh, live.image.width, live.image.height)
    // Undo pan, then scale, around the box centre. Example: box 1000×800, scale 2, pan (0,0),
    // touch (600,400) gives lx = 500 + (600 − 500) / 2 = 550 and ly = 400.
    val lx = bw / 2f + (p.x - readPan(pan).x - bw / 2f) / readScale(scale)
    val ly = bh / 2f + (p.y - readPan(pan).y - bh / 2f) / readScale(scale)
    // r[0], r[1] are the fitted picture's origin in box pixels and r[2], r[3] its size, so fx and
    // fy become fractions of the image.
    val fx = (lx - r[0]) / r[2]
    val fy = (ly - r[1]) / r[3]
    // Only touches on the picture itself map to a point. Touches on the bars around the fitted
    // image, or off the zoomed edge, give null.
    return if (fx < 0f || fx > 1f || fy < 0f || fy > 1f) null else Offset(fx, fy)
}

private fun readPanel(panel: MutableIntState): Int = panel.intValue

private fun writePanel(
    panel: MutableIntState,
    value: Int,
) {
    panel.intValue = value
}

private fun readText(text: MutableState<String>): String = text.value

private fun writeText(
    text: MutableState<String>,
    value: String,
) {
    text.value = value
}

private fun readThenEnter(thenEnter: MutableState<Boolean>): Boolean =
    thenEnter.value

private fun writeThenEnter(
    thenEnter: MutableState<Boolean>,
    value: Boolean,
) {
    thenEnter.value = value
}

private fun readPaste(paste: MutableState<Boolean>): Boolean =
    paste.value

private fun writePaste(
    paste: MutableState<Boolean>,
    value: Boolean,
) {
    paste.value = value
}

private fun readQuickSheet(quickSheet: MutableState<Boolean>): Boolean =
    quickSheet.value

private fun writeQuickSheet(
    quickSheet: MutableState<Boolean>,
    value: Boolean,
) {
    quickSheet.value = value
}
