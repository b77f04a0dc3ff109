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
internal class SessionItemLambda(
    private val info: SessionInfo,
    private val dot: Dot,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val text4: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val icon: ImageVector,
    private val highlighted: Boolean,
    private val onRename: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Calls SessionItem with the eleven captured arguments; changed, changed1 and defaults are
     * held but not passed on.
     */
    private val content: @Composable () -> Unit = {
        SessionItem(
            info,
            dot,
            text1,
            text2,
            text3,
            text4,
            onClick,
            modifier,
            icon,
            highlighted,
            onRename,
        )
    }

    /**
     * Hands the caller's composer and change flags straight to content, so SessionItem joins the
     * current composition.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Composable lambdas compile to (Composer, Int) -> Unit, so the content runs on the given composer.
        @Suppress("UNCHECKED_CAST")
        val block = content as (Composer, Int) -> Unit
        block(p1, p2)
    }
}
