package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** Coroutine body that animates the list back to its first item. */
internal class ScrollToTopAction(private val listState: LazyListState) {
    /**
     * Suspends until the animation completes, or until it is cancelled by another scroll.
     */
    suspend operator fun invoke() = listState.animateScrollToItem(0)
}
