package com.lormedor.ocremote.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.lormedor.ocremote.cloud.RemoteControl
import com.lormedor.ocremote.data.ApiException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * The repeating feed loop: asks the computer for a frame, passing the tag of
 * the frame already shown; a frame without a picture keeps the old one.
 * When not live and a picture is shown without a problem, it waits for a kick;
 * otherwise it waits the chosen delay or until kicked.
 */
internal suspend fun CoroutineScope.remoteScreenLoop(
    session: RemoteControl.Session,
    kick: Channel<Unit>,
    infoState: MutableState<RemoteControl.Info?>,
    problemState: MutableState<String?>,
    sharpState: MutableState<Boolean>,
    shownState: MutableState<Shown?>,
    liveState: MutableState<Boolean>,
) {
    while (isActive) {
        val wait: Long = try {
            // Info is fetched only when nothing is cached.
            val info = infoState.value
                ?: session.info().also { infoState.value = it }
            if (!info.enabled) {
                problemState.value =
                    "Seeing and controlling the screen from the phone is " +
                        "turned off on ${session.pc.name}. Turn it on there: " +
                        "PocketCrew → This computer."
                // Dropping the cached info makes the next pass ask again, so turning it on is
                // noticed.
                infoState.value = null
                6000L
            } else if (!info.screen) {
                problemState.value =
                    "${session.pc.name} cannot show its screen yet " +
                        "(this works on Windows computers for now). " +
                        "The clipboard still works."
                60000L
            } else {
                // A direct connection gets bigger frames and a faster rate.
                val fast = session.direct
                val sharp = sharpState.value
                // Sharp beats direct: sharp gives 1600px/72KB, direct 1280/60, otherwise 960/50.
                val maxW = if (sharp) 1600 else if (fast) 1280 else 960
                val maxKb = if (sharp) 72 else if (fast) 60 else 50
                // The shown tag lets the computer answer without a picture when nothing changed.
                val frame = session.screen(maxW, maxKb, shownState.value?.tag)
                val bmp = frame.bitmap
                val prev = shownState.value
                if (bmp != null) {
                    shownState.value = Shown(
                        image = bmp.asImageBitmap(),
                        tag = frame.tag,
                        screenW = frame.screenW,
                        screenH = frame.screenH,
                        cursorX = frame.cursorX,
                        cursorY = frame.cursorY
                    )
                } else if (prev != null) {
                    // No new picture: keep the old image and tag, but take the fresh cursor and
                    // screen size.
                    shownState.value = Shown(
                        image = prev.image,
                        tag = prev.tag,
                        screenW = frame.screenW,
                        screenH = frame.screenH,
                        cursorX = frame.cursorX,
                        cursorY = frame.cursorY
                    )
                }
                problemState.value = null
                // Ask again sooner after a changed picture than after an unchanged one.
                if (fast) {
                    if (bmp != null) 70L else 200L
                } else {
                    if (bmp != null) 350L else 800L
                }
            }
        } catch (e: CancellationException) {
            // Rethrown first so cancelling the coroutine ends the loop; the catch-all below would
            // otherwise swallow it and keep polling.
            throw e
        } catch (e: ApiException) {
            problemState.value = e.message
            // Access was refused: fetch the computer's settings again next pass.
            if (e.code == HttpURLConnection.HTTP_FORBIDDEN) {
                // Other errors keep the cached info.
                infoState.value = null
            }
            4000L
        } catch (e: Exception) {
            problemState.value = "Couldn't reach ${session.pc.name}. Check this phone's internet."
            3000L
        }
        // Idle with no timeout only when paused, a picture is on screen and nothing is wrong; a
        // kick is then the only way to fetch again.
        if (!liveState.value && shownState.value != null && problemState.value == null) {
            kick.receive()
        } else {
            // Wait the delay out, or less if kicked.
            withTimeoutOrNull(wait) { kick.receive() }
        }
    }
}
