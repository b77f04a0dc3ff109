/*
 * Shows a small floating action button as content for an AnimatedVisibilityScope. Tapping it sets
 * the shared follow flag to true and launches ScrollToTopAction in the given scope, which animates
 * the list to item 0.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.lormedor.ocremote.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Small FAB that turns auto-follow back on and scrolls the list to its
 *  first item. */
internal class FollowFabContent(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val follow: MutableState<Boolean>,
) {
    /**
     * The AnimatedVisibilityScope receiver means this can only be called inside an
     * AnimatedVisibility content block, although the body never uses that scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // follow is set to true before the scroll coroutine starts, so it stays true even if the
        // animation is cancelled.
        SmallFloatingActionButton(
            onClick = { follow.value = true; scope.launch { ScrollToTopAction(listState)() } },
            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) { Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.scroll_to_top)) }
    }
}
