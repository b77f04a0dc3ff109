/*
 * Renders subscription usage windows three ways: a labelled bar per window, a compact clickable
 * strip, and a bottom sheet that also edits the API key used to fetch usage. The helpers
 * usageColor, pctText and resetsIn turn a window's percent and reset time into a colour, a label
 * and a countdown, so the strip and the bars look alike. GoUsageSheet reads the stored key and the
 * app state's usage and error flows. It calls refreshGoUsage when the sheet opens, when refresh is
 * tapped and after a key is saved. It also keeps a clock value that it ticks and passes to
 * GoUsageSummary, so countdowns update without refetching.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.GoUsage
import com.lormedor.ocremote.data.UsageWindow
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/** Usage colour by consumption level: success → warn (≥70%) → error (≥90%). */
@Composable
private fun usageColor(pct: Double): Color = when {
    // Thresholds are checked from the highest down, and the first match wins: 95 gives the error
    // colour, 75 the warning colour and 69.9 the success colour. Percent is on a 0–100 scale, not
    // a fraction.
    pct >= 90 -> MaterialTheme.colorScheme.error
    pct >= 70 -> OC.extra.warn
    else -> OC.extra.success
}

/** "Resets in …" string for a window, or null when unknown. */
fun resetsIn(at: Long?, now: Long = System.currentTimeMillis()): String? {
    // A null reset time yields null, and callers then show no countdown.
    if (at == null) return null
    // Past reset times clamp to zero and give "Resets in 0m". Integer division floors, so 59
    // seconds left also reads 0m.
    val mins = ((at - now).coerceAtLeast(0)) / 60_000
    return when {
        // Example: 90,060,000 ms left is 1501 minutes, which is at least 1440. That gives 1501 /
        // 1440 = 1 day and (1501 % 1440) / 60 = 1 hour, so "Resets in 1d 1h"; leftover minutes are
        // dropped at this scale.
        mins >= 24 * 60 -> "Resets in ${mins / (24 * 60)}d ${(mins % (24 * 60)) / 60}h"
        // Between one hour and one day, 125 minutes shows "Resets in 2h 5m".
        mins >= 60 -> "Resets in ${mins / 60}h ${mins % 60}m"
        else -> "Resets in ${mins}m"
    }
}

/**
 * One decimal is shown only for fractional values under 10, so 3.14 becomes "3.1%". Whole values
 * and anything from 10 up are truncated, not rounded: 4.0 gives "4%" and 52.7 gives "52%".
 * Locale.US keeps the decimal separator a dot whatever the device locale.
 */
private fun pctText(p: Double): String =
    if (p < 10 && p % 1 != 0.0) "%.1f%%".format(Locale.US, p) else "${p.toInt()}%"

/** A usage window as a labelled bar + %used + reset countdown. */
@Composable
fun UsageBar(w: UsageWindow, now: Long) {
    val c = usageColor(w.percent)
    // The fill is clamped to 0..1, so a percent above 100 draws a full bar and a negative one an
    // empty bar, while the pill text still shows the raw value.
    val frac = (w.percent / 100).toFloat().coerceIn(0f, 1f)
    // Changes to the fill between recompositions animate rather than jump.
    val animFrac by animateFloatAsState(frac, label = "usage")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(w.label, style = MaterialTheme.typography.titleSmall)
            // pill with the % used
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = c.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, c.copy(alpha = 0.4f)),
            ) {
                Text(
                    "${pctText(w.percent)} used",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = c,
                )
            }
            // The weighted spacer pushes the countdown to the row's right edge.
            Box(Modifier.weight(1f))
            resetsIn(w.resetsAt, now)?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The track and the fill share the corner radius; the inner Box fills the animated
        // fraction of the track's width.
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest, RoundedCornerShape(4.dp)),
        ) {
            Box(
                Modifier.fillMaxWidth(animFrac).fillMaxHeight().background(c, RoundedCornerShape(4.dp)),
            )
        }
    }
}

/**
 * The at-a-glance Go usage strip: a compact card with a tiny caption
 * + a used-% number and a thin bar per window, e.g.
 *   "OpenCode Go   5h 52%   Wk 43%   Mo 34%" with the mini-bars below.
 */
@Composable
fun UsageStrip(
    u: GoUsage,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cs.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Speed,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = cs.primary,
                )
                Text("OpenCode Go", style = MaterialTheme.typography.labelLarge)
                // The spacer pushes the per-window numbers to the right end of the caption row.
                Box(Modifier.weight(1f))
                // short labels so three windows fit on a phone line
                u.windows.forEach { w ->
                    val short = when (w.key) {
                        "rolling" -> "5h"
                        "weekly" -> "Wk"
                        else -> "Mo"
                    }
                    // The label comes from the key mapping just above, where any key other than
                    // "rolling" or "weekly", including an unexpected one, falls through to "Mo".
                    Text(
                        "$short ${pctText(w.percent)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = usageColor(w.percent),
                    )
                }
            }
            // thin per-window mini-bars under the numbers (same vocabulary as
            // the full sheet's UsageBar)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each window gets an equal-width slot through weight(1f), in the same order as
                // the numbers above. The fills are clamped the same way as in UsageBar but are not
                // animated.
                u.windows.forEach { w ->
                    val c = usageColor(w.percent)
                    Box(
                        Modifier
                            .weight(1f)
                            .height(4.dp)
                            .background(cs.surfaceContainerHighest, RoundedCornerShape(2.dp)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth((w.percent / 100).toFloat().coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(c, RoundedCornerShape(2.dp)),
                        )
                    }
                }
            }
        }
    }
}

/** Go subscription usage and the API key used to read it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoUsageSheet(onDismiss: () -> Unit) {
    // State comes from the App instance rather than from parameters, so the sheet takes only the
    // dismiss callback.
    val app = App.instance
    val st = app.state
    val key by app.store.goKey.collectAsStateWithLifecycle()
    val usage by st.goUsage.collectAsStateWithLifecycle()
    val err by st.goUsageError.collectAsStateWithLifecycle()
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current

    // The draft is seeded from the key only on first composition. Later key changes do not
    // overwrite it; only Remove clears it.
    var draft by remember { mutableStateOf(key ?: "") }
    var reveal by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // tick so "resets in …" recomputes in place (every 30s) without refetching
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the effect runs once when the sheet enters composition. It fetches usage only
    // if a key is stored, then loops, updating now every 30 seconds. The loop ends when the sheet
    // leaves composition and the coroutine is cancelled.
    LaunchedEffect(Unit) {
        // Setting loading around the suspend call lets the spinner branch below show during the
        // first fetch.
        if (key != null) { loading = true; st.refreshGoUsage(); loading = false }
        while (true) { delay(30_000); now = System.currentTimeMillis() }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = cs.surfaceContainer) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Go subscription", style = MaterialTheme.typography.titleLarge)
                    Text("Your OpenCode Go limits", style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
                }
                // loading is set before the coroutine starts, so the icon reflects the refresh at
                // once. now is reset after the fetch so countdowns are measured from the fresh
                // data.
                if (key != null) IconButton(onClick = { loading = true; scope.launch { st.refreshGoUsage(); now = System.currentTimeMillis(); loading = false } }) { RefreshIcon(loading) }
            }

            val u = usage
            // Bars need a stored key, cached usage and at least one window. With no key, cached
            // usage is hidden even if present.
            if (key != null && u != null && u.windows.isNotEmpty()) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = cs.surfaceContainerHigh) {
                    GoUsageSummary(u, now)
                }
                Text("Updated ${relTime(u.fetchedAt)}", style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
            } else if (key != null && loading) {
                // first usage fetch (none cached yet) — without this the
                // sheet would flash an empty "not connected" message
                // before the bars arrive
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // The error card shows whenever an error is held, whatever the key and whether or not
            // bars are showing.
            err?.let { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = cs.errorContainer) { ErrorMessage(cs, it) } }

            Text("Go API key", style = MaterialTheme.typography.labelLarge)
            Text(
                "The same key you gave the server (opencode.ai/auth → Go). It's stored encrypted on this phone and only sent to opencode.ai to read usage.",
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurfaceVariant,
            )
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("opencode Go API key") },
                visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { VisibilityToggle(show = reveal, onToggle = { reveal = !reveal }) },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        loading = true
                        scope.launch {
                            // The key is trimmed before saving, and the refresh runs after the
                            // save in the same coroutine. The enabled check below also compares
                            // the trimmed draft.
                            app.store.setGoKey(draft.trim())
                            st.refreshGoUsage()
                            now = System.currentTimeMillis()
                            loading = false
                        }
                    },
                    enabled = draft.isNotBlank() && !loading && draft.trim() != key,
                ) { SaveLabel(keyExisting = key != null) }
                if (key != null) {
                    // Remove runs directly, outside the coroutine scope. It clears the cached
                    // usage, the error and the draft along with the key, so the bars and the
                    // refresh button disappear at once.
                    TextButton(onClick = { app.store.setGoKey(null); st.goUsage.value = null; st.goUsageError.value = null; draft = "" }) { RemoveKeyLabel(cs) }
                }
                Box(Modifier.weight(1f))
                // Opens the page named in the key hint above through the platform URI handler.
                TextButton(onClick = { uri.openUri("https://opencode.ai/auth") }) { ExternalLabel() }
            }
        }
    }
}
