/*
 * Chooses the glyph drawn inside the connect orb from the current HeroPhase, tinting it with a
 * ColorScheme captured when the instance is built. The class is itself a composable function of an
 * AnimatedContentScope and a phase, so an instance can be passed where such content is expected;
 * the scope argument goes unused.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Inner content of the connect orb: a check when connected, a power symbol when
// stopped, a monospace prompt mark otherwise.
internal class ConnectOrbPhaseIcon(private val cs: ColorScheme) : @Composable (AnimatedContentScope, HeroPhase) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        ph: HeroPhase
    ) {
        // Any phase other than Connected or Stopped falls through to the text prompt.
        when (ph) {
            HeroPhase.Connected -> Icon(Icons.Rounded.Check, "Connected", Modifier.size(28.dp), tint = cs.onPrimary)
            // Stopped is tinted with the surface color, unlike the other two branches, which use
            // onPrimary.
            HeroPhase.Stopped -> Icon(Icons.Rounded.PowerSettingsNew, "Stopped", Modifier.size(24.dp), tint = cs.surface)
            else -> Text(">_", color = cs.onPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}
