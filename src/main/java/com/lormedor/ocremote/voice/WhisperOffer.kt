package com.lormedor.ocremote.voice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** The on-device voice model's state, with the offer to download it (or to delete it). */
@Composable
fun WhisperOffer() {
    val state by OfflineWhisper.state.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { OfflineWhisper.refresh() }
    val line = when (val s = state) {
        OfflineWhisper.State.Ready -> "The on-device voice model is ready"
        OfflineWhisper.State.Unsupported -> "On-device voice needs a 64-bit Arm phone"
        is OfflineWhisper.State.Downloading -> "Downloading the on-device voice model… ${(s.progress * 100).toInt()}%"
        is OfflineWhisper.State.Failed -> s.message
        OfflineWhisper.State.Missing -> "Voice without the internet needs the on-device model (${OfflineWhisper.totalBytes / 1_000_000} MB)"
    }
    Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    when (state) {
        OfflineWhisper.State.Missing, is OfflineWhisper.State.Failed ->
            TextButton(onClick = { scope.launch { OfflineWhisper.download() } }) { Text("Download voice model") }
        OfflineWhisper.State.Ready -> TextButton(onClick = { scope.launch { OfflineWhisper.delete() } }) { Text("Delete voice model") }
        else -> Unit
    }
}
