/*
 * Compose pieces that show which agent is working and what it is doing. agentColor gives each
 * agent name a color, which AgentBadge and SubagentPanel both use. activityText turns an Activity
 * snapshot into one status line, and StepRow draws a single tool step. SubagentPanel combines
 * these under a `task` tool part, reading the live activity and session maps from App.instance
 * state. It opens the child session through LocalOpenSession, so the button does nothing unless a
 * caller higher in the tree provides that action.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.Activity
import com.lormedor.ocremote.data.Part
import com.lormedor.ocremote.data.s
import com.lormedor.ocremote.ui.theme.OC

/**
 * "Open that session" action, used by `task` part panels to open the child
 * session by id and directory. Defaults to a no-op.
 */
val LocalOpenSession = staticCompositionLocalOf<(sessionId: String, directory: String) -> Unit> {
    { _, _ -> }
}

/** Fixed agent color palette, as ARGB values. */
private val AGENT_PALETTE = listOf(
    0xFF6EE7C8, 0xFFA5B4FC, 0xFFF5B451, 0xFFF9A8D4,
    0xFF7DD3FC, 0xFFBEF264, 0xFFFCA5A5, 0xFFC4B5FD,
)

/**
 * Stable color per agent name: "build" uses the primary accent, anything
 * else hashes into a fixed palette so colors stay consistent without
 * configuration.
 */
@Composable
fun agentColor(name: String?): Color {
    // A null or empty name gets the neutral onSurfaceVariant color instead of a palette entry.
    if (name.isNullOrEmpty()) return MaterialTheme.colorScheme.onSurfaceVariant
    if (name == "build") return MaterialTheme.colorScheme.primary
    // Masking off the sign bit makes the hash non-negative, so the modulo always falls in 0..7.
    // For example, a hash of 10 gives 10 % 8 = 2, the third palette entry. String.hashCode depends
    // only on the characters, so a name keeps its color from one composition to the next.
    val idx = (name.hashCode() and 0x7FFFFFFF) % AGENT_PALETTE.size
    return Color(AGENT_PALETTE[idx])
}

@Composable
fun AgentBadge(name: String?, modifier: Modifier = Modifier) {
    // The pill background is this color at 15% alpha, while the dot and the label use it at full
    // strength.
    val c = agentColor(name)
    Surface(
        shape = CircleShape,
        color = c.copy(alpha = 0.15f),
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(6.dp).background(c, CircleShape))
            // A null name is labelled "Agent": the fallback "agent" gets its first character
            // uppercased.
            Text(
                (name ?: "agent").replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.labelMedium,
                color = c,
                modifier = Modifier.padding(start = 5.dp),
                maxLines = 1,
            )
        }
    }
}

/** Human line for an activity snapshot. */
fun activityText(a: Activity?): String? {
    // A missing snapshot yields null, so callers choose their own fallback text, as SubagentPanel
    // does with "Starting…".
    a ?: return null
    // A tool that is currently running takes precedence over the phase, so the line names that
    // tool and its subtitle.
    a.current?.let { return "${toolMeta(it.tool).label}${toolSubtitle(it)}".trimEnd(*charArrayOf()) }
    // With no current tool, the phase decides. The "tool" phase falls back to the last recorded
    // step, or null if there are none. Any phase not listed here gives null.
    return when (a.phase) {
        "tool" -> a.steps.lastOrNull()?.let { "${toolMeta(it.tool).label}${toolSubtitle(it)}".trimEnd(*charArrayOf()) }
        "thinking" -> "Thinking…"
        "writing" -> "Writing the answer…"
        else -> null
    }
}

/**
 * One step row: spinner / status icon, tool icon, label and subtitle.
 */
@Composable
fun StepRow(p: Part.Tool, compact: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    val meta = toolMeta(p.tool)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both pending and running show a spinner, and error shows the error icon. Any other
        // status, including unknown ones, shows the success check mark.
        when {
            p.status == "pending" || p.status == "running" ->
                CircularProgressIndicator(strokeWidth = 1.5.dp, modifier = Modifier.size(12.dp))
            p.status == "error" ->
                Icon(Icons.Rounded.ErrorOutline, null, modifier = Modifier.size(13.dp), tint = cs.error)
            else ->
                Icon(
                    Icons.Rounded.CheckCircle,
                    null,
                    modifier = Modifier.size(13.dp),
                    tint = OC.extra.success.copy(alpha = 0.75f),
                )
        }
        Icon(meta.icon, null, modifier = Modifier.size(14.dp), tint = cs.onSurfaceVariant)
        Text(
            meta.label,
            style = MaterialTheme.typography.labelMedium,
            color = cs.onSurface,
        )
        // The subtitle takes the remaining row width through weight and is cut to one line with an
        // ellipsis. Bash subtitles are set in monospace.
        Text(
            toolSubtitle(p),
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = if (compact) 11.5.sp else 12.5.sp,
            ),
            color = cs.onSurfaceVariant,
            fontFamily = if (p.tool == "bash") FontFamily.Monospace else FontFamily.Default,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Compact in-session panel under a `task` tool part: agent badge, the current
 * action, the last few steps, and a button to open the child session. The
 * child id comes from part metadata; without it nothing is shown.
 */
@Composable
fun SubagentPanel(p: Part.Tool) {
    // Without a child session id in the metadata, the panel returns before collecting any state,
    // so nothing is drawn.
    val childId = p.metadata.s("sessionId") ?: return
    val app = App.instance
    // Both maps are collected with lifecycle awareness, so the panel recomposes as activity or
    // sessions change while the screen is visible.
    val activityMap by app.state.activity.collectAsStateWithLifecycle()
    val sessions by app.state.sessions.collectAsStateWithLifecycle()
    val openSession = LocalOpenSession.current
    val a = activityMap[childId]
    val cs = MaterialTheme.colorScheme
    // Pending counts as running, which matches StepRow's spinner rule.
    val running = p.status == "running" || p.status == "pending"
    // The agent name comes from the task input's subagent_type, falling back to the snapshot's
    // agent. The badge below uses the same expression, so the border color and the badge color
    // match.
    val color = agentColor(p.input.s("subagent_type") ?: a?.agent)

    Surface(
        shape = RoundedCornerShape(12.dp),
        color = cs.surfaceContainerHigh,
        border = BorderStroke(1.dp, color.copy(alpha = 0.3f)),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AgentBadge(p.input.s("subagent_type") ?: a?.agent)
                Text(
                    when {
                        // While running, the header shows the live activity line or "Starting…".
                        // When finished it shows "Done" with the step count, which is 0 if there
                        // is no snapshot.
                        running -> activityText(a) ?: "Starting…"
                        p.status == "error" -> "Failed"
                        else -> "Done · ${a?.steps?.size ?: 0} steps"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (running) {
                // Only the last four steps are listed, and only while the task is running.
                a?.steps?.takeLast(4)?.forEach { StepRow(it, compact = true) }
            }
            // The directory comes from the child session if it is known, then from the parent
            // session that owns this part, and otherwise is an empty string.
            TextButton(
                onClick = { openSession(childId, sessions[childId]?.directory ?: sessions[p.sessionId]?.directory ?: "") },
                modifier = Modifier.align(Alignment.End),
            ) { Text("Open session") }
        }
    }
}
