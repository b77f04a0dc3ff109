package com.lormedor.ocremote.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons.Rounded
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.IndeterminateCheckBox
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.NoteAdd
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PauseCircleOutline
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.QuestionAnswer
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.data.a
import com.lormedor.ocremote.data.o
import com.lormedor.ocremote.data.pretty
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.local.LocalRuntime
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

// ── Tool part ──────────────────────────────────────────────────────────────

private val DESIGN_ID = Regex("""\[design ([a-z0-9-]+) rev \d+\]""")

/**
 * Matching ignores case because the name is lowercased first, and several tool names share one
 * entry. Any unknown tool gets the Bolt icon and keeps its raw name, in its original casing, as
 * the label.
 */
fun toolMeta(tool: String): ToolMeta = when (tool.lowercase()) {
    "bash", "shell" -> ToolMeta(Rounded.Terminal, "Shell")
    "read" -> ToolMeta(Rounded.Description, "Read")
    "write" -> ToolMeta(Rounded.NoteAdd, "Write")
    "edit", "multiedit", "patch", "apply_patch" -> ToolMeta(Rounded.EditNote, "Edit")
    "grep" -> ToolMeta(Rounded.Search, "Grep")
    "glob" -> ToolMeta(Rounded.Search, "Find files")
    "ls", "list" -> ToolMeta(Rounded.FolderOpen, "List")
    "webfetch" -> ToolMeta(Rounded.Language, "Fetch")
    "websearch", "codesearch" -> ToolMeta(Rounded.TravelExplore, "Search web")
    "todowrite", "todoread" -> ToolMeta(Rounded.Checklist, "Todos")
    "task" -> ToolMeta(Rounded.AccountTree, "Subagent")
    "question" -> ToolMeta(Rounded.QuestionAnswer, "Question")
    "share_file" -> ToolMeta(Rounded.Download, "File")
    // Design tools
    "design_create" -> ToolMeta(Rounded.Palette, "New design")
    "design_list" -> ToolMeta(Rounded.Palette, "Designs")
    "design_view" -> ToolMeta(Rounded.Palette, "Looking at the design")
    "design_edit" -> ToolMeta(Rounded.Palette, "Design")
    "design_undo" -> ToolMeta(Rounded.Palette, "Design: one step back")
    "design_export" -> ToolMeta(Rounded.Download, "Saving the design")
    // Media tools
    "media_status", "media_edit" -> ToolMeta(Rounded.Movie, "Editing")
    "media_info" -> ToolMeta(Rounded.Movie, "Looking at the file")
    else -> ToolMeta(Rounded.Bolt, tool)
}

/**
 * Splits on both '/' and '\'. With more than three segments it keeps only the last two behind an
 * ellipsis. For example, "/home/u/src/App.kt" gives five segments, counting the empty one before
 * the leading slash, and becomes "…/src/App.kt". "a/b/c" has three segments and comes back
 * unchanged. Backslashes become '/' only when the path is shortened.
 */
private fun shortPath(p: String?): String? {
    if (p == null) return null
    val parts = p.split('/', '\\')
    return if (parts.size > 3) "…/" + parts.takeLast(2).joinToString("/") else p
}

/**
 * Each branch may yield null, and null then falls back to the part's title and finally to "". A
 * blank shell description falls through to the command. The ls/list branch always yields at least
 * ".", so the title is never used there. Grep patterns are wrapped in double quotes.
 */
fun toolSubtitle(p: Part.Tool): String {
    val i = p.input
    return when (p.tool.lowercase()) {
        "bash", "shell" -> s(i, "description")?.takeIf { it.isNotBlank() } ?: s(i, "command")
        "read", "write", "edit", "multiedit" ->
            shortPath(s(i, "filePath") ?: s(i, "path"))
        "grep" -> s(i, "pattern")?.let { "\"$it\"" }
        "glob" -> s(i, "pattern")
        "ls", "list" -> shortPath(s(i, "path")) ?: "."
        "webfetch" -> s(i, "url")
        "websearch", "codesearch" -> s(i, "query")
        "todowrite" -> {
            val todos = a(i, "todos")
            if (todos != null) {
                val done = todos.count { (it as? JsonObject)?.let { o -> s(o, "status") == "completed" } == true }
                "$done/${todos.size} done"
            } else null
        }
        "task" -> s(i, "description")
        else -> null
    } ?: p.title ?: ""
}

/**
 * @param cutOff this part is still marked open but will not finish (OpenCode
 * stopped mid-run). Instead of the spinner and elapsed time, the card says so.
 */
@Composable
fun ToolCard(p: Part.Tool, cutOff: Boolean = false) {
    val meta = toolMeta(p.tool)
    // Keyed by the part id, so each card keeps its own open or closed state, and rememberSaveable
    // keeps it across activity recreation.
    var expanded by rememberSaveable(p.id) { mutableStateOf(false) }
    // Animates the chevron between 0 and 180 degrees so it points up while the card is expanded.
    val rotation by animateFloatAsState(if (expanded) 180f else 0f, label = "chev")
    val cs = MaterialTheme.colorScheme
    val isTodo = p.tool.lowercase() == "todowrite"
    // "pending" is treated the same as "running", so queued calls also spin and show elapsed time.
    val running = p.status == "running" || p.status == "pending"
    // An open part that was cut off is dead, not running. Don't spin it.
    val interrupted = running && cutOff
    // Only live parts get the animated running border, so a cut-off part looks still.
    val live = running && !interrupted

    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize()
            .runningBorder(enabled = live, shape = shape),
        shape = shape,
        color = cs.surfaceContainer,
        border = BorderStroke(
            1.dp,
            if (p.status == "error") cs.error.copy(0.4f) else cs.outlineVariant
        ),
    ) {
        Column {
            // The whole header row is the tap target for expanding and collapsing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(meta.icon, null, Modifier.size(18.dp), tint = if (p.status == "error") cs.error else cs.primary)
                Text(meta.label, style = MaterialTheme.typography.labelLarge, color = cs.onSurface)
                Text(
                    toolSubtitle(p), modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontFamily = if (p.tool == "bash") FontFamily.Monospace else FontFamily.Default,
                )
                // Order matters: interrupted implies running, so it must be checked first or a
                // cut-off part would show a spinner. Any status other than running, pending or
                // error, such as "completed", falls to the Done check.
                when {
                    interrupted ->
                        Icon(
                            Rounded.PauseCircleOutline,
                            "Didn't finish",
                            Modifier.size(16.dp),
                            tint = OC.extra.warn,
                        )
                    // The elapsed-time label appears only when the part has a start time; the
                    // spinner shows either way.
                    running -> {
                        // Elapsed time next to the spinner.
                        p.start?.let { RunningFor(it) }
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    }
                    p.status == "error" ->
                        Icon(Rounded.ErrorOutline, "Failed", Modifier.size(16.dp), tint = cs.error)
                    else ->
                        Icon(Rounded.CheckCircle, "Done", Modifier.size(16.dp), tint = OC.extra.success.copy(0.8f))
                }
                Icon(Rounded.ExpandMore, null, Modifier.size(18.dp).rotate(rotation), tint = cs.onSurfaceVariant)
            }
            if (interrupted) {
                Text(
                    "Didn't finish — OpenCode stopped while this was running.",
                    style = MaterialTheme.typography.bodySmall,
                    color = OC.extra.warn,
                    modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                )
            }
            // todowrite renders inline as a checklist while collapsed
            if (isTodo && !expanded) TodoList(p.input, compact = true)
            // A design tool's result: show the last image it produced, linked to the design.
            val designId = remember(p.output, p.tool) {
                // Only tool names starting with "design_" (case-sensitive) are searched. The first
                // match of the pattern gives the id; for example, output containing "[design
                // logo-2 rev 3]" yields "logo-2". Keying remember on output and tool reruns the
                // search as output streams in.
                if (!p.tool.startsWith("design_")) null
                else DESIGN_ID.find(p.output.orEmpty())?.groupValues?.get(1)
            }
            // The preview needs both an extracted id and at least one image, and it draws only the
            // last image.
            if (designId != null && p.images.isNotEmpty()) {
                DesignPreview(p.images.last(), designId)
            }
            // A file the tool shared, offered as a card once the call has completed.
            val shared = remember(p.output, p.tool, p.status) {
                // Waits for "completed" so a half-written output is never offered.
                // ChatFiles.fileOf works from the tool name, input and output, and may return
                // null.
                if (p.status != "completed") null else ChatFiles.fileOf(p.tool, p.input, p.output)
            }
            if (shared != null) FileCard(shared, ChatFiles.whereOf(p.tool))
            // The subagent's progress for task calls.
            if (p.tool.lowercase() == "task") SubagentPanel(p)
            // Details animate in and out instead of appearing abruptly.
            AnimatedVisibility(visible = expanded) {
                ToolDetails(p)
            }
        }
    }
}

/**
 * The picture a design tool built, drawn in the card where it happened. Tapping it
 * opens the design in the editor.
 */
@Composable
private fun DesignPreview(dataUrl: String, id: String) {
    // Decodes the base64 text after the first comma of the data URL; with no comma the whole
    // string is decoded. A decode exception or an undecodable bitmap both give null, and the early
    // return then draws nothing.
    val bmp = remember(dataUrl) {
        runCatching {
            val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    } ?: return
    // Opened in the editor matching where the server is.
    val on = if (LocalRuntime.isLocalUrl(App.instance.store.config.value?.url)) "phone" else "pc"
    // The click action is remembered per id and target. It writes a route such as
    // "design?id=logo-2&on=phone" into App.instance.openRoute. The target is "phone" when
    // LocalRuntime.isLocalUrl accepts the configured server URL, and "pc" otherwise.
    val open = remember(id, on) {
        { App.instance.openRoute.value = "design?id=$id&on=$on" }
    }
    Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) {
        // Height is capped at 420dp and Fit keeps the aspect ratio. The image and the button share
        // the same open action.
        Image(
            bitmap = bmp, contentDescription = "Design",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = open),
        )
        TextButton(onClick = open) { Text("Edit this design") }
    }
}

/**
 * Elapsed time since [start], ticking every second; shown from 5 seconds up to 6 hours.
 */
@Composable
private fun RunningFor(start: Long) {
    // Starts at the current time so the first frame already has a value, before the first tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on start, so a new start restarts the loop. The coroutine is cancelled when this
    // composable leaves composition, which is what ends the otherwise endless loop. Each write to
    // now recomposes the label.
    LaunchedEffect(start) {
        while (true) {
            delay(1000)
            now.longValue = System.currentTimeMillis()
        }
    }
    val ms = now.longValue - start
    // The window is 5,000 ms to 21,600,000 ms. For example, a call started 3 s ago shows no label,
    // one started 90 s ago shows durationText(90000), and one older than six hours shows only the
    // spinner.
    if (ms >= 5000 && ms <= 6 * 3_600_000L) {
        Text(durationText(ms), style = MaterialTheme.typography.labelSmall, color = OC.extra.subtle)
    }
}

/**
 * Builds the expanded body per tool. Whatever the branch, a non-null error string is appended at
 * the bottom in the error colour.
 */
@Composable
private fun ToolDetails(p: Part.Tool) {
    val cs = MaterialTheme.colorScheme
    val i = p.input
    Column(
        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (p.tool.lowercase()) {
            "bash", "shell" -> {
                // The command gets a "$ " prefix to look like a shell prompt.
                s(i, "command")?.let { CodeBlock("\$ $it", "command") }
                // Prefers the part's output and falls back to metadata "output" when the output is
                // null or blank. Either way it is cut to 8000 characters before display.
                val out = p.output?.takeIf { it.isNotBlank() }
                    ?: s(p.metadata, "output")?.takeIf { it.isNotBlank() }
                out?.let { CodeBlock(it.take(8000), "output", maxHeight = 80) }
            }
            "write" -> s(i, "content")?.let { CodeBlock(it.take(8000), shortPath(s(i, "filePath")), maxHeight = 60) }
            "edit", "multiedit", "patch", "apply_patch" -> {
                // Takes metadata "diff" first and falls back to filediff.patch only when "diff" is
                // absent. A present but blank "diff" therefore skips the patch and goes straight
                // to the before/after blocks.
                val diff = s(p.metadata, "diff") ?: o(p.metadata, "filediff")?.let { s(it, "patch") }
                if (!diff.isNullOrBlank()) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { InlineDiff(diff) }
                } else {
                    s(i, "oldString")?.let { CodeBlock(it, "before", maxHeight = 40) }
                    s(i, "newString")?.let { CodeBlock(it, "after", maxHeight = 40) }
                }
            }
            "todowrite", "todoread" -> TodoList(i, compact = false)
            "task" -> {
                // Task details show the agent type, the prompt capped at 8 lines, and the output
                // rendered as Markdown cut to 6000 characters.
                s(i, "subagent_type")?.let { Text("Agent: $it", style = MaterialTheme.typography.labelMedium, color = cs.primary) }
                s(i, "prompt")?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant, maxLines = 8, overflow = TextOverflow.Ellipsis) }
                p.output?.takeIf { it.isNotBlank() }?.let { Markdown(it.take(6000)) }
            }
            else -> {
                // Any other tool shows its pretty-printed input, cut to 4000 characters and shown
                // only when the input is non-empty, plus its non-blank output cut to 8000.
                if (i.isNotEmpty()) CodeBlock(i.pretty().take(4000), "input", maxHeight = 30)
                p.output?.takeIf { it.isNotBlank() }?.let { CodeBlock(it.take(8000), "output", maxHeight = 60) }
            }
        }
        p.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = cs.error) }
    }
}

@Composable
private fun TodoList(input: JsonObject, compact: Boolean) {
    val todos = remember(input) { a(input, "todos")?.mapNotNull { it as? JsonObject } ?: emptyList() }
    if (todos.isEmpty()) return
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp, top = if (compact) 0.dp else 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (t in todos) {
            val status = s(t, "status")
            val done = status == "completed"
            val active = status == "in_progress"
            val cancelled = status == "cancelled"
            // Any status not matched above, such as "pending", gets an empty box in the outline
            // colour. Cancelled items also get the empty box, but their text is struck through and
            // italic.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    if (done) Rounded.CheckBox else if (active) Rounded.IndeterminateCheckBox else Rounded.CheckBoxOutlineBlank,
                    null, Modifier.size(16.dp),
                    tint = if (done) OC.extra.success else if (active) cs.primary else cs.outline,
                )
                Text(
                    s(t, "content").orEmpty(),
                    style = MaterialTheme.typography.bodySmall.copy(
                        textDecoration = if (done || cancelled) TextDecoration.LineThrough else TextDecoration.None,
                        fontStyle = if (cancelled) FontStyle.Italic else FontStyle.Normal,
                    ),
                    color = if (active) cs.onSurface else cs.onSurfaceVariant,
                )
            }
        }
    }
}

// ── Reasoning ──────────────────────────────────────────────────────────────

@Composable
fun ReasoningBlock(p: Part.Reasoning) {
    var expanded by rememberSaveable(p.id) { mutableStateOf(false) }
    val cs = MaterialTheme.colorScheme
    // A part with no end time counts as still streaming.
    val streaming = p.end == null
    val label = when {
        streaming -> "Thinking…"
        // The duration is shown only when both times are known. An end time without a start falls
        // to the plain "Thoughts" label.
        p.start != null && p.end != null -> "Thought for ${durationText(p.end - p.start)}"
        else -> "Thoughts"
    }
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        Row(
            modifier = Modifier
                .clickable { expanded = !expanded }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Rounded.Psychology, null, Modifier.size(16.dp), tint = cs.onSurfaceVariant)
            Text(label, style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant)
            // Unlike ToolCard, this chevron flips instantly with no animation.
            Icon(Rounded.ExpandMore, null, Modifier.size(16.dp).rotate(if (expanded) 180f else 0f), tint = cs.onSurfaceVariant)
        }
        // The text is trimmed and composed only while expanded, and animateContentSize on the
        // column smooths the change in height.
        if (expanded) {
            Text(
                p.text.trim(),
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 19.sp, fontSize = 13.sp),
                color = cs.onSurfaceVariant,
                modifier = Modifier.padding(start = 22.dp, top = 2.dp, bottom = 4.dp),
            )
        }
    }
}
