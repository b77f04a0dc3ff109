package com.lormedor.ocremote.ui.components

import com.lormedor.ocremote.data.FileDiff

/**
 * Build a line-level diff for one [FileDiff].
 *
 * Preferred path: parse the unified-diff `patch` when it is present. If the patch
 * is blank but at least one snapshot is present, fall back to an LCS diff of the
 * two texts, bounded so that very large inputs never allocate a huge table.
 */
object LineDiff {

    fun forFile(d: FileDiff): List<DiffLine> {
        if (!d.patch.isNullOrBlank()) return parsePatch(d.patch)
        if (d.before == null && d.after == null) return emptyList()
        return compute(d.before.orEmpty(), d.after.orEmpty())
    }

    // ── unified-diff patch parser ───────────────────────────────────────────

    fun parsePatch(patch: String): List<DiffLine> {
        val out = ArrayList<DiffLine>()
        var oldNo = 0
        var newNo = 0
        val hunk = Regex("""@@ -(\d+)(?:,\d+)? \+(\d+)(?:,\d+)? @@(.*)""")
        // The patch's final newline ends its last line; it starts no empty context line.
        for (line in patch.removeSuffix("\n").lineSequence()) {
            when {
                line.startsWith("+++") || line.startsWith("---") ||
                    line.startsWith("diff ") || line.startsWith("index ") ||
                    line.startsWith("Index:") || line.startsWith("====") -> Unit // file headers
                line.startsWith("@@") -> {
                    val m = hunk.find(line)
                    if (m != null) {
                        oldNo = m.groupValues[1].toInt()
                        newNo = m.groupValues[2].toInt()
                    }
                    val ctx = m?.groupValues?.get(3)?.trim().orEmpty()
                    out += DiffLine(DiffKind.Hunk, ctx.ifBlank { line })
                }
                line.startsWith("+") -> out += DiffLine(DiffKind.Add, line.substring(1), newLine = newNo++)
                line.startsWith("-") -> out += DiffLine(DiffKind.Del, line.substring(1), oldLine = oldNo++)
                line.startsWith("\\") -> Unit // "\ No newline at end of file"
                else -> {
                    val text = if (line.startsWith(" ")) line.substring(1) else line
                    out += DiffLine(DiffKind.Ctx, text, oldLine = oldNo++, newLine = newNo++)
                }
            }
        }
        return out
    }

    // ── fallback LCS diff with unchanged-region collapsing ──────────────────

    fun compute(before: String, after: String, context: Int = 3): List<DiffLine> {
        val a = if (before.isEmpty()) emptyList() else before.split('\n')
        val b = if (after.isEmpty()) emptyList() else after.split('\n')

        // Trim common prefix / suffix so the LCS table only covers the changed middle.
        var pre = 0
        while (pre < a.size && pre < b.size && a[pre] == b[pre]) pre++
        var suf = 0
        while (suf < a.size - pre && suf < b.size - pre &&
            a[a.size - 1 - suf] == b[b.size - 1 - suf]
        ) suf++

        val am = a.subList(pre, a.size - suf)
        val bm = b.subList(pre, b.size - suf)

        val full = ArrayList<DiffLine>(a.size + b.size)
        for (i in 0 until pre) full += DiffLine(DiffKind.Ctx, a[i], i + 1, i + 1)

        val n = am.size
        val m = bm.size
        if (n.toLong() * m <= 6_000_000L) {
            // Classic O(n*m) LCS table (1-D, row-major) + backtrack.
            val w = m + 1
            val dp = IntArray((n + 1) * w)
            for (i in n - 1 downTo 0) {
                for (j in m - 1 downTo 0) {
                    dp[i * w + j] = if (am[i] == bm[j]) dp[(i + 1) * w + j + 1] + 1
                    else maxOf(dp[(i + 1) * w + j], dp[i * w + j + 1])
                }
            }
            var i = 0
            var j = 0
            while (i < n || j < m) {
                when {
                    i < n && j < m && am[i] == bm[j] -> {
                        full += DiffLine(DiffKind.Ctx, am[i], pre + i + 1, pre + j + 1); i++; j++
                    }
                    j < m && (i >= n || dp[i * w + j + 1] >= dp[(i + 1) * w + j]) -> {
                        full += DiffLine(DiffKind.Add, bm[j], newLine = pre + j + 1); j++
                    }
                    else -> {
                        full += DiffLine(DiffKind.Del, am[i], oldLine = pre + i + 1); i++
                    }
                }
            }
        } else {
            // Too large for an exact diff: show the middle as del-then-add rather
            // than allocating a huge DP table.
            am.forEachIndexed { i, t -> full += DiffLine(DiffKind.Del, t, oldLine = pre + i + 1) }
            bm.forEachIndexed { j, t -> full += DiffLine(DiffKind.Add, t, newLine = pre + j + 1) }
        }

        for (k in 0 until suf) {
            val ai = a.size - suf + k
            val bi = b.size - suf + k
            full += DiffLine(DiffKind.Ctx, a[ai], ai + 1, bi + 1)
        }
        return collapse(full, context)
    }

    /** Keep change lines plus [context] surrounding lines; fold the rest into one summary. */
    private fun collapse(lines: List<DiffLine>, context: Int): List<DiffLine> {
        if (lines.none { it.kind != DiffKind.Ctx }) return emptyList() // no changes
        val keep = BooleanArray(lines.size)
        lines.forEachIndexed { i, l ->
            if (l.kind != DiffKind.Ctx) {
                val lo = (i - context).coerceAtLeast(0)
                val hi = (i + context).coerceAtMost(lines.size - 1)
                for (k in lo..hi) keep[k] = true
            }
        }
        val out = ArrayList<DiffLine>()
        var skipped = 0
        lines.forEachIndexed { i, l ->
            if (keep[i]) {
                if (skipped > 0) { out += DiffLine(DiffKind.Hunk, "$skipped unchanged lines"); skipped = 0 }
                out += l
            } else {
                skipped++
            }
        }
        if (skipped > 0) out += DiffLine(DiffKind.Hunk, "$skipped unchanged lines")
        return out
    }
}
