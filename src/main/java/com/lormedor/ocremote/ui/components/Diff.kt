/*
 * Renders a unified-diff patch as Compose rows. InlineDiff parses the patch once per distinct
 * string with LineDiff.parsePatch, then draws up to maxLines rows through DiffLineRow. If lines
 * were cut, it adds a generated hunk row that counts them. DiffLineRow picks its colours and sign
 * from the line's kind, using OC.extra and the Material colour scheme.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormedor.ocremote.ui.theme.OC

/** A single rendered diff row: add, del, ctx, or hunk. */
@Composable
fun DiffLineRow(line: DiffLine) {
    val ex = OC.extra
    val cs = MaterialTheme.colorScheme
    // Hunk rows are drawn as one full-width banner with no gutters or sign column. The early
    // return keeps them out of the Row below.
    if (line.kind == DiffKind.Hunk) {
        Text(
            "⋯  ${line.text}",
            color = cs.onSurfaceVariant,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .fillMaxWidth()
                .background(cs.surfaceContainerHigh)
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
        return
    }
    // Add and Del take the theme's diff colours. Any other kind gets a transparent background and
    // a blank sign, so the text column still lines up.
    val (bg, fg, sign) = when (line.kind) {
        DiffKind.Add -> Triple(ex.addBg, ex.add, "+")
        DiffKind.Del -> Triple(ex.delBg, ex.del, "−")
        else -> Triple(Color.Transparent, cs.onSurfaceVariant, " ")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(vertical = 1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Two narrow line-number gutters.
        Text(
            line.oldNo?.toString() ?: "",
            color = ex.subtle,
            fontSize = 10.5.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
            modifier = Modifier.width(34.dp).padding(end = 4.dp),
        )
        // Each gutter is 34dp wide and right-aligned. A null number shows as an empty string,
        // which keeps the gutter's width.
        Text(
            line.newNo?.toString() ?: "",
            color = ex.subtle,
            fontSize = 10.5.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
            modifier = Modifier.width(34.dp).padding(end = 4.dp),
        )
        // The sign column has a fixed 14dp width, so the text starts at the same x for every kind.
        Text(
            sign,
            color = fg,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.width(14.dp),
        )
        // Empty text becomes a single space so blank lines keep their row height. Context lines
        // are dimmed to 80% alpha.
        Text(
            line.text.ifEmpty { " " },
            color = if (line.kind == DiffKind.Ctx) cs.onSurface.copy(alpha = 0.8f) else cs.onSurface,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp,
            modifier = Modifier.padding(end = 8.dp),
        )
    }
}

/** A whole patch rendered inline. */
@Composable
fun InlineDiff(patch: String, maxLines: Int = 120) {
    // Keying remember on patch means parsing runs again only when the patch string changes, not on
    // every recomposition.
    val lines = remember(patch) { LineDiff.parsePatch(patch) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(OC.extra.codeBg),
    ) {
        lines.take(maxLines).forEach { DiffLineRow(it) }
        // Example: 150 parsed lines with maxLines 120 gives 120 rows plus a banner reading "30
        // more lines".
        if (lines.size > maxLines) {
            DiffLineRow(DiffLine(DiffKind.Hunk, "${lines.size - maxLines} more lines — open Changes to see all"))
        }
    }
}
