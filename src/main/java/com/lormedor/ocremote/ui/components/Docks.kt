/*
 * Two cards shown above the composer, each turning a pending agent request into a reply. The
 * permission card shows the step's title and details and answers with one of three fixed reply
 * strings. The question card keeps, for each question, the chosen option labels and a typed
 * answer, both reset when the request id changes. On send it passes one answer list per question,
 * in the same order as request.items.
 */
package com.lormedor.ocremote.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lormedor.ocremote.data.PermissionReq
import com.lormedor.ocremote.data.QuestionReq
import com.lormedor.ocremote.ui.theme.OC

/** Card above the composer asking to allow a step: once, always, or not. */
@Composable
fun PermissionDock(request: PermissionReq, remaining: Int, onReply: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = OC.extra.warnBg,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(request.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = OC.extra.warn)
                // The counter shows only when more than one request is waiting, e.g. remaining 3
                // gives "1 of 3".
                if (remaining > 1) Text("1 of $remaining", style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
            }
            (request.detail ?: request.patterns.joinToString("\n").ifBlank { null })?.let {
                // Shows detail when present, else the patterns one per line; if they join to blank
                // text, nothing is shown. Height is capped at 120 dp and scrolls beyond that.
                Text(
                    it, Modifier.heightIn(max = 120.dp).verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onReply receives "once", "always" or "reject", not the button labels.
                Button(onClick = { onReply("once") }) { Text("Allow") }
                OutlinedButton(onClick = { onReply("always") }) { Text("Always") }
                TextButton(onClick = { onReply("reject") }) { Text("Deny", color = cs.error) }
            }
        }
    }
}

/** Card above the composer with the agent's questions; sends one list of chosen labels per question. */
@Composable
fun QuestionDock(request: QuestionReq, onSend: (List<List<String>>) -> Unit, onReject: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // One list of chosen labels per question, matched to request.items by index; keyed on
    // request.id, so a new request starts empty while the same id keeps its choices across
    // recompositions.
    val picked = remember(request.id) { request.items.map { mutableStateListOf<String>() } }
    // Typed text per question, with the same index and key as the chosen labels.
    val typed = remember(request.id) { request.items.map { mutableStateOf("") } }
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = cs.surfaceContainerHigh,
    ) {
        Column(
            Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            request.items.forEachIndexed { i, q ->
                q.header?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelMedium, color = cs.primary)
                }
                Text(q.question, style = MaterialTheme.typography.bodyLarge)
                q.options.forEach { o ->
                    val on = o.label in picked[i]
                    val toggle = {
                        if (q.multiple) { if (on) picked[i].remove(o.label) else picked[i].add(o.label) }
                        else { picked[i].clear(); picked[i].add(o.label) }
                    }
                    // The whole row toggles, not only the checkbox or radio.
                    Row(Modifier.fillMaxWidth().clickable { toggle() }, verticalAlignment = Alignment.CenterVertically) {
                        if (q.multiple) Checkbox(on, { toggle() }) else RadioButton(on, { toggle() })
                        Column {
                            Text(o.label, style = MaterialTheme.typography.bodyMedium)
                            o.description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant) }
                        }
                    }
                }
                OutlinedTextField(
                    typed[i].value, { typed[i].value = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("Or type an answer") },
                )
            }
            // Each answer is the chosen labels plus the trimmed typed text when it is non-empty,
            // e.g. chosen ["A"] and typed " other " give ["A", "other"].
            val answers = request.items.indices.map { i ->
                typed[i].value.trim().takeIf { it.isNotEmpty() }?.let { picked[i] + it } ?: picked[i].toList()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only when every question has at least one answer, chosen or typed.
                Button(onClick = { onSend(answers) }, enabled = answers.all { it.isNotEmpty() }) { Text("Send") }
                // Dismiss calls onReject and sends none of the answers.
                TextButton(onClick = onReject) { Text("Dismiss") }
            }
        }
    }
}
