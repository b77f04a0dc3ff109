/*
 * Renders one synced project as a column with its name, its phone and computer folders, a status
 * line and three action buttons. The status line comes from the shared busy map first, then from
 * the project's error, then from its last time, so running work hides an older error. Open passes
 * the phone folder to onOpen, Sync starts a round in the given scope and reports through the
 * snackbar host, and Stop only calls onStop. The card holds no state of its own and reads
 * everything from its constructor values on each call.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.data.ProjectSync
import com.lormedor.ocremote.data.SyncedProject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card content for one synced project: its folders, current status and actions. */
internal class SyncedProjectCard(private val project: SyncedProject, private val scheme: ColorScheme, private val busy: Map<String, String>, private val onOpen: (String) -> Unit, private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState, private val onStop: () -> Unit) {
  /**
   * Invoking the instance draws the card, so a caller writes card() inside a composable.
   */
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(text = project.name, fontWeight = FontWeight.SemiBold)
      // Both folder lines stay on one line and cut long paths with an ellipsis.
      Text(text = "Phone: " + project.phoneDir, color = scheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
      Text(text = project.computerName + ": " + project.pcDir, color = scheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // An entry in busy for this project's id means work is running and its value is the label to
      // show.
      val work: String? = busy[project.id]
      if (work != null) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
          Text(text = work, style = MaterialTheme.typography.bodySmall)
        }
      } else {
        // An error shows only when no work is running for this project.
        if (project.error != null) {
          Text(text = project.error, style = MaterialTheme.typography.bodySmall, color = scheme.error)
        } else {
          // A last value of zero or less draws no status line at all.
          if (project.last > 0L) {
            Text(text = "Same on both " + ago(project.last),
                style = MaterialTheme.typography.bodySmall, color = scheme.primary)
          }
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { onOpen(project.phoneDir) }) {
          Text("Open")
        }
        // Sync is disabled while busy holds an entry for this project, so this card cannot start a
        // second round; Open and Stop stay enabled.
        val enabled: Boolean = work == null
        // The message shows while the round runs; a failure is told after it.
        OutlinedButton(onClick = { scope.launch {
              // The snackbar runs in a child coroutine because showSnackbar suspends until the
              // message is dismissed, and awaiting it here would hold syncNow back until then.
              launch { snackbarHostState.showSnackbar("Syncing " + project.name) }
              // runCatching turns any exception from syncNow into a snackbar; a null message falls
              // back to "Couldn't sync" plus the project name.
              runCatching { ProjectSync.syncNow(project) }
                  .onFailure { snackbarHostState.showSnackbar(it.message ?: "Couldn't sync " + project.name) }
            } },
            enabled = enabled) {
          Text("Sync")
        }
        // Asks first; the screen shows the confirmation.
        TextButton(onClick = onStop) {
          Text("Stop")
        }
      }
    }
  }
}
