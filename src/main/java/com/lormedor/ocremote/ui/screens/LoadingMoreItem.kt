/*
 * Builds the header row of the lazy list from the loadingMore flag. While the flag is true the row
 * shows a small spinner; otherwise it shows a button that launches LoadOlderAction in the given
 * scope for sessionId and dir. Reading loadingMore.value during composition makes the row
 * recompose when the flag changes, and this class only reads the flag, never writes it.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.R
import com.lormedor.ocremote.data.AppState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The header row of the lazy list: a spinner while older history is being
 *  fetched, otherwise a "load older" TextButton. */
internal class LoadingMoreItem(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val sessionId: String,
    private val dir: String,
    private val loadingMore: State<Boolean>,
) {
    /**
     * The LazyItemScope receiver means it is meant to be invoked as an item block inside a lazy
     * list.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            if (loadingMore.value) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                // Taps that land before loadingMore becomes true each launch their own
                // LoadOlderAction.
                TextButton(onClick = {
                    scope.launch { LoadOlderAction(state, sessionId, dir)() }
                }) { Text(stringResource(R.string.load_older)) }
            }
        }
    }
}
