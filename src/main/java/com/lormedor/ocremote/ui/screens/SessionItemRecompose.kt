package com.lormedor.ocremote.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.ui.components.Dot

/**
 * Runs [SessionItem] again with the captured arguments.
 */
internal class SessionItemRecompose(
    private val info: SessionInfo,
    private val dot: Dot,
    private val title: String,
    private val status: String,
    private val time: String,
    private val changes: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val icon: ImageVector,
    private val highlighted: Boolean,
    private val onMenu: () -> Unit,
    private val changed: Int,
    private val changedHigh: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Calls SessionItem with the eleven captured arguments; changed, changedHigh and defaults are
     * held but not passed on.
     */
    private val content: @Composable () -> Unit = {
        SessionItem(
            info,
            dot,
            title,
            status,
            time,
            changes,
            onClick,
            modifier,
            icon,
            highlighted,
            onMenu,
        )
    }

    /**
     * Hands the caller's composer and change flags straight to content, so SessionItem joins the
     * current composition.
     */
    override fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // Composable lambdas compile to (Composer, Int) -> Unit, so the content runs on the given composer.
        @Suppress("UNCHECKED_CAST")
        val block = content as (Composer, Int) -> Unit
        block(composer, flags)
    }
}
