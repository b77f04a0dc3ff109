/*
 * Shows the app title above a status row for the event-stream connection: a colored dot and a text
 * label, both derived from the current connection state. Reading each State's value inside this
 * composable makes it recompose when the connection, active computer or server config changes. A
 * label change is animated, with the new text sliding up into place while the old text slides out
 * upward.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.R
import com.lormedor.ocremote.data.ActiveComputer
import com.lormedor.ocremote.data.EventStream
import com.lormedor.ocremote.data.ServerConfig
import com.lormedor.ocremote.ui.components.Dot
import com.lormedor.ocremote.ui.components.StatusDot

@Composable
internal fun HomeStatusContent(
    isLocal: Boolean,
    conn: State<EventStream.State>,
    computer: State<ActiveComputer?>,
    cfg: State<ServerConfig?>,
) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Connecting and Retrying both fall to the else branch and share Dot.Attention.
                val dot =
                    when (conn.value) {
                        EventStream.State.Live -> Dot.Busy
                        EventStream.State.Offline -> Dot.Error
                        else -> Dot.Attention
                    }
                StatusDot(dot, 6.dp)
                val label =
                    when (conn.value) {
                        // Local mode always reads "This phone"; otherwise the active computer's
                        // name is shown, then the configured host, then empty text, e.g. no
                        // computer and host "h" gives "h".
                        EventStream.State.Live ->
                            if (isLocal) "This phone"
                            else computer.value?.name ?: cfg.value?.host ?: ""
                        EventStream.State.Offline -> "Offline"
                        EventStream.State.Connecting -> "Connecting…"
                        EventStream.State.Retrying -> "Reconnecting…"
                    }
                // Keyed on the label string, so the transition runs only when the text changes,
                // not when only the dot or the underlying state changes.
                AnimatedContent(
                    targetState = label,
                    transitionSpec = {
                        slideInVertically { it / 2 } + fadeIn() togetherWith
                                slideOutVertically { -it / 2 } + fadeOut()
                    },
                    label = "conn",
                ) { t ->
                    val c =
                        if (conn.value == EventStream.State.Live)
                            // The color reads conn.value rather than the target t, so during a
                            // transition the outgoing and incoming text share the current state's
                            // color.
                            MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    Text(t, color = c, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
}
