package com.lormedor.ocremote.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.ChatMessage
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.local.LocalServerService
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.delay

/** Whether a tool step has not finished yet. */
fun Part.Tool.isOpen(): Boolean = status == "pending" || status == "running"

/**
 * The chat as rows, oldest first: each user message, each shown part of a reply with its footer
 * and error, then the cut-off note and the working row when they apply.
 */
fun buildRows(
    messages: List<ChatMessage>,
    busy: Boolean,
    retry: Boolean,
    since: Long?,
    cutOff: Boolean,
    nameOf: (ModelRef?) -> String?,
): List<ChatRow> {
    val rows = mutableListOf<ChatRow>()
    for (m in messages) {
        if (m.info.isUser) { rows += ChatRow.User(m); continue }
        m.parts.forEach { p ->
            val shown = when (p) {
                is Part.Text -> !p.synthetic && p.text.isNotBlank()
                is Part.Tool, is Part.Reasoning, is Part.FilePart -> true
                else -> false
            }
            if (shown) rows += ChatRow.PartRow(p)
        }
        if (m.info.error != null && !m.info.aborted) rows += ChatRow.Error(m.info)
        if (m.info.completed != null) rows += ChatRow.Footer(m, nameOf(m.info.model))
    }
    if (cutOff) rows += ChatRow.CutOff()
    if (busy) rows += ChatRow.Working(since, retry)
    return rows
}

private const val CONTINUE =
    "The last step was cut off before it finished (OpenCode restarted). Continue the task from where it stopped, and run that step again if it is still needed."

/** One row of the chat list. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageItem(
    row: ChatRow,
    cutOff: Boolean,
    lastDown: LocalServerService.Companion.Down?,
    onPhone: Boolean,
    context: Context,
    onReply: (String) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    fun copy(text: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("message", text))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
    when (row) {
        is ChatRow.User -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            val text = row.msg.parts.filterIsInstance<Part.Text>().filter { !it.synthetic }.joinToString("\n\n") { it.text }
            Surface(
                Modifier.widthIn(max = 320.dp).combinedClickable(onClick = {}, onLongClick = { copy(text) }),
                shape = RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp),
                color = OC.extra.userBubble,
                contentColor = OC.extra.onUserBubble,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.msg.parts.filterIsInstance<Part.FilePart>().forEach { FilePartView(it) }
                    if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        is ChatRow.PartRow -> when (val p = row.part) {
            is Part.Text -> Box(Modifier.combinedClickable(onClick = {}, onLongClick = { copy(p.text) })) { Markdown(p.text) }
            is Part.Tool -> ToolCard(p, cutOff)
            is Part.Reasoning -> ReasoningBlock(p)
            is Part.FilePart -> FilePartView(p)
            else -> {}
        }
        is ChatRow.Footer -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val i = row.msg.info
            i.agent?.let { AgentBadge(it) }
            val took = i.completed?.let { durationText(it - i.created) }
            Text(
                listOfNotNull(row.modelName ?: i.modelId, took).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall, color = OC.extra.subtle,
            )
        }
        is ChatRow.Error -> Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = cs.errorContainer) {
            ErrorMessage(cs, row.info.error.orEmpty())
        }
        is ChatRow.CutOff -> Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = OC.extra.warnBg) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (onPhone && lastDown != null) "The engine on this phone stopped before the last step finished: ${lastDown.message}"
                    else "OpenCode stopped before the last step finished.",
                    style = MaterialTheme.typography.bodyMedium, color = OC.extra.warn,
                )
                OutlinedButton(onClick = { onReply(CONTINUE) }) { Text("Continue") }
            }
        }
        is ChatRow.Working -> Row(
            Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BouncingDots(5.dp)
            val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
            LaunchedEffect(row.since) { while (true) { delay(1000); now.longValue = System.currentTimeMillis() } }
            val t = row.since?.let { now.longValue - it }?.takeIf { it >= 1000 }?.let { " · ${durationText(it)}" }.orEmpty()
            Text((if (row.retry) "Retrying…" else "Working…") + t, style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant)
        }
    }
}

@Composable
private fun FilePartView(p: Part.FilePart) {
    val url = p.url.orEmpty()
    if (p.mime?.startsWith("image/") == true && url.startsWith("data:")) SentImage(url, p.filename)
    else Pill(p.filename ?: "file")
}
