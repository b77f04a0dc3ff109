/*
 * Turns chat Markdown text into Compose UI in two passes. mdBlocks splits the text line by line
 * into code, heading, list-item and paragraph blocks. Markdown then renders each block, sending
 * its text through inline for bold, code and italic spans. Fenced code goes to CodeBlock, which
 * adds a copy button whose "copied" flag clears itself after a short wait. Parsing is remembered
 * per text string, and all blocks share one SelectionContainer so a selection can span them.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.delay

/**
 * Matches both opening and closing fence lines; group 1 is the language word, empty for a bare ```
 * line.
 */
private val FENCE = Regex("""^\s*```\s*(\S*)\s*$""")
/**
 * Groups are the leading indent, the marker (-, *, + or a number ending in . or )), and the item
 * text. A line starting "**bold**" does not match because whitespace must follow the marker.
 */
private val LIST = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""")
/**
 * Up to six # followed by at least one space, so "#tag" with no space stays paragraph text.
 */
private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
/**
 * Alternatives in order: **bold**, `code`, then *italic*. The lookarounds stop a * inside a word,
 * or next to another *, from opening or closing italics.
 */
private val INLINE = Regex("""\*\*(.+?)\*\*|`([^`]+)`|(?<![*\w])\*(?!\s)(.+?)\*(?!\w)""")

/** Renders chat Markdown: headings, lists, fenced code (as [CodeBlock]) and bold/italic/code spans. */
@Composable
fun Markdown(text: String) {
    val blocks = remember(text) { mdBlocks(text) }
    val codeBg = OC.extra.codeBg
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (b in blocks) when (b) {
                is MdBlock.Code -> CodeBlock(b.text, b.lang.ifBlank { null })
                is MdBlock.Heading -> Text(
                    inline(b.text, codeBg),
                    style = if (b.level <= 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                )
                is MdBlock.Item -> Row(Modifier.padding(start = (b.item.indent * 8).dp)) {
                    Text(b.item.marker, Modifier.width(22.dp), color = MaterialTheme.colorScheme.primary)
                    Text(inline(b.item.text, codeBg), style = MaterialTheme.typography.bodyLarge)
                }
                is MdBlock.Para -> Text(inline(b.text, codeBg), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

private sealed class MdBlock {
    class Code(val text: String, val lang: String) : MdBlock()
    class Heading(val level: Int, val text: String) : MdBlock()
    class Item(val item: ListItem) : MdBlock()
    class Para(val text: String) : MdBlock()
}

private fun mdBlocks(text: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    val para = mutableListOf<String>()
    // Consecutive plain lines collect in para and become one paragraph joined by newlines. Every
    // block start and every blank line flushes first, so block order follows the text.
    fun flush() { if (para.isNotEmpty()) out += MdBlock.Para(para.joinToString("\n")); para.clear() }
    val lines = text.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val fence = FENCE.matchEntire(line)
        val list = LIST.matchEntire(line)
        val head = HEADING.matchEntire(line)
        // Checks run in this order, so a line such as "# 1. x" becomes a heading, not a list item.
        when {
            fence != null -> {
                flush()
                val code = mutableListOf<String>()
                i++
                while (i < lines.size && !FENCE.matches(lines[i])) code += lines[i++]
                out += MdBlock.Code(code.joinToString("\n"), fence.groupValues[1])
            }
            head != null -> { flush(); out += MdBlock.Heading(head.groupValues[1].length, head.groupValues[2]) }
            list != null -> {
                flush()
                val m = list.groupValues[2]
                // Indent level is the leading whitespace length halved, so "    - a" gives level 2
                // and 16 dp of padding. Numbered markers keep their own text, such as "3.", while
                // -, * and + all become "•".
                out += MdBlock.Item(ListItem(list.groupValues[1].length / 2, if (m[0].isDigit()) m else "•", list.groupValues[3]))
            }
            line.isBlank() -> flush()
            else -> para += line
        }
        i++
    }
    // Emits a trailing paragraph that has no blank line after it.
    flush()
    return out
}

/**
 * Text between matches is copied as is, and each match is appended without its delimiters. For
 * example, "a **b** `c`" yields "a ", bold "b", " ", then code "c".
 */
private fun inline(s: String, codeBg: androidx.compose.ui.graphics.Color): AnnotatedString = buildAnnotatedString {
    var at = 0
    for (m in INLINE.findAll(s)) {
        append(s.substring(at, m.range.first))
        // Groups that took no part in the match come back empty, and each alternative needs at
        // least one character. So the first non-empty group tells which kind matched.
        val (bold, code, italic) = m.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(bold) }
            code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(code) }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
        }
        at = m.range.last + 1
    }
    append(s.substring(at))
}

/**
 * Monospace block with a [label] and a copy button. Taller text scrolls inside the block once
 * it passes [maxHeight] lines.
 */
@Composable
fun CodeBlock(text: String, label: String?, maxHeight: Int = 40) {
    val cs = MaterialTheme.colorScheme
    val clip = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) }
    // Keyed on the flag, this effect clears it 1500 ms after a copy. Tapping again while the flag
    // is still true does not restart the wait.
    LaunchedEffect(copied.value) { if (copied.value) { delay(1500); copied.value = false } }
    Column(
        Modifier.fillMaxWidth().background(OC.extra.codeBg, RoundedCornerShape(10.dp)),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 10.dp, end = 6.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = OC.extra.subtle)
            Box(Modifier.clickable { clip.setText(AnnotatedString(text)); copied.value = true }.padding(6.dp)) {
                CodeCopyIcon(copied)
            }
        }
        // The factor 18 matches the 18.sp line height, so the default 40 caps the block at 720 dp.
        // At font scales above 1, fewer lines fit before it scrolls.
        Text(
            text,
            Modifier
                .heightIn(max = (maxHeight * 18).dp)
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
            fontFamily = FontFamily.Monospace,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            color = cs.onSurface,
        )
    }
}
