package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.ui.components.Dot
import com.lormedor.ocremote.ui.components.StatusDot

/**
 * One chat row: icon, status dot and title, then a line of status, age and changes. Tap opens
 * it; a long press or the ⋮ button opens its menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SessionItem(
    info: SessionInfo,
    dot: Dot?,
    title: String,
    status: String,
    time: String,
    changes: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: ImageVector,
    highlighted: Boolean,
    onMenu: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier.fillMaxWidth().clip(shape).combinedClickable(onClick = onClick, onLongClick = onMenu),
        shape = shape,
        color = if (highlighted) cs.secondaryContainer else cs.surfaceContainer,
    ) {
        Row(
            Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, null, tint = cs.onSurfaceVariant)
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (dot != null) StatusDot(dot, 8.dp)
                    Text(title.ifBlank { info.id }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(
                    listOf(status, time, changes).filter { it.isNotEmpty() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant, maxLines = 1,
                )
            }
            IconButton(onClick = onMenu) { Icon(Icons.Rounded.MoreVert, "More") }
        }
    }
}
