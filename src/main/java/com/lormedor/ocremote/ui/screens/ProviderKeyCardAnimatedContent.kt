/*
 * Renders the body of the provider key card for one phase value, reading and writing the
 * MutableState holders it is given so that whoever owns them sees every change. Phase 0 shows a
 * loading placeholder, phase 2 a retry panel, and every other value the provider picker and key
 * form. In the form, connected chips, quick-pick chips and the dropdown all set pick. pick,
 * connected and replace then decide whether the confirmation view or the key fields appear. A save
 * runs in the supplied coroutine scope and, on success, adds the id to connected, then either
 * passes it to onDone or returns to the confirmation view.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.KeyRing
import com.lormedor.ocremote.ui.components.BouncingDots
import com.lormedor.ocremote.ui.components.LoadingRing
import com.lormedor.ocremote.ui.components.SkeletonBlock
import com.lormedor.ocremote.ui.theme.OC

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the provider key card per phase: checking (0), failed (2), otherwise the provider picker and key form. */
class ProviderKeyCardAnimatedContent(
    private val scheme: ColorScheme,
    private val error: MutableState<String?>,
    private val attempt: MutableState<Int>,
    private val onDone: (String) -> Unit,
    private val replace: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: App,
    private val connected: MutableState<Set<String>>,
    private val pick: MutableState<String?>,
    private val catalog: MutableState<List<Pair<String, String>>>,
    private val key: MutableState<String>,
    private val menu: MutableState<Boolean>,
    private val keyLabel: MutableState<String>,
    private val saving: MutableState<Boolean>,
) {
    /**
     * Because this is an invoke operator, an instance can be called like a function with the
     * animation scope and the current phase.
     */
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, phase: Int) {
    // Only 0 and 2 have their own branches, so 1 or any other value falls through to the picker
    // and form.
    when (phase) {
        0 -> {
            // Checking OpenCode: a loading ring and skeleton placeholders.
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A spinner with a title and animated dots sits above three fixed-size skeleton
                // blocks; this branch neither reads nor writes any shared state.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    LoadingRing(40.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Checking AI providers", style = MaterialTheme.typography.titleSmall)
                            BouncingDots(dotSize = 5.dp)
                        }
                        Text("Asking OpenCode which ones are connected", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                SkeletonBlock(Modifier.fillMaxWidth().height(44.dp), 22.dp)
                SkeletonBlock(Modifier.fillMaxWidth().height(56.dp), 8.dp)
                SkeletonBlock(Modifier.width(112.dp).height(40.dp), 20.dp)
            }
        }

        2 -> {
            // Couldn't read OpenCode's provider list at all: different from "none configured yet".
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Couldn't get the provider list from OpenCode.", style = MaterialTheme.typography.bodyMedium)
                // The message appears only when error is set, while the retry button is shown
                // either way.
                error.value?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }
                // This only increments the shared attempt counter; the provider lookup itself is
                // not run from here.
                OutlinedButton(
                    onClick = { attempt.value += 1 },
                ) { Text("Try again") }
            }
        }

        else -> {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // ── Connected providers, in a horizontally scrolling row.
                if (connected.value.isNotEmpty()) {
                    Text("Connected", color = OC.extra.success, style = MaterialTheme.typography.labelLarge)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Chips follow the set's iteration order. Each label is the catalog
                        // display name for the id, or the raw id when the catalog has no matching
                        // entry, for example while the catalog is still empty.
                        for (id in connected.value) {
                            // Unlike the quick picks and the dropdown, this chip changes only pick
                            // and leaves any typed key in place.
                            AssistChip(
                                // Tapping a connected chip selects it.
                                onClick = { pick.value = id },
                                label = { Text(catalog.value.firstOrNull { it.first == id }?.second ?: id) },
                                leadingIcon = {
                                    Icon(Icons.Rounded.CheckCircle, null, Modifier.size(14.dp), tint = OC.extra.success)
                                },
                            )
                        }
                    }
                    Text("Add another, or tap one to check it", style = MaterialTheme.typography.labelLarge)
                } else {
                    Text(
                        "No AI provider yet. Add your OpenCode Go key (or any other provider) so OpenCode can use a model.",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // This is the same shared error as in the failed phase, so a message from a failed
                // save or from KeyRingSection's error callback shows here, under the heading.
                error.value?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }

                // ── Quick picks for the popular providers this OpenCode knows.
                val popular = POPULAR_PROVIDERS.mapNotNull { id -> catalog.value.firstOrNull { it.first == id } }
                // popular keeps the order of POPULAR_PROVIDERS and drops ids the catalog lacks.
                // For example, a list [x, y] with only y in the catalog gives one chip, for y.
                // With an empty catalog the whole row is omitted.
                if (popular.isNotEmpty()) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for ((id, name) in popular) {
                            // A chip shows as selected only when its id is the current pick.
                            val selected = pick.value == id
                            // Choosing a provider clears any key typed for the previous one, so a
                            // key is never carried over to a different provider.
                            FilterChip(
                                selected = selected,
                                onClick = { pick.value = id; key.value = "" },
                                label = {
                                    // "Add" until the provider is connected, "Edit" after.
                                    Text(if (id in connected.value) "Edit $name" else "Add $name")
                                },
                            )
                        }
                    }
                }

                // ── Provider dropdown; picking one selects it for the key form below.
                Box {
                    // The button is disabled while the catalog is empty, which is also the only
                    // case where it reads "Loading providers…".
                    OutlinedButton(
                        onClick = { menu.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = catalog.value.isNotEmpty(),
                    ) {
                        val name = catalog.value.firstOrNull { it.first == pick.value }?.second
                        when {
                            catalog.value.isEmpty() -> Text("Loading providers…")
                            pick.value == null -> {
                                Icon(Icons.Rounded.Add, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Add another provider")
                            }
                            else -> Text(name ?: pick.value.orEmpty(), Modifier.weight(1f))
                        }
                        Icon(Icons.Rounded.ArrowDropDown, null)
                    }
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = { menu.value = false },
                        modifier = Modifier.heightIn(max = 380.dp),
                    ) {
                        // Connected providers first, then the rest.
                        val sorted = catalog.value.sortedBy { it.first !in connected.value }
                        // sortedBy on a Boolean puts false, which here means connected, before
                        // true, and the sort is stable. So catalog [a, b, c] with connected {c}
                        // yields [c, a, b]. firstRemaining lets exactly one divider appear, just
                        // above the first unconnected entry. It is re-armed after each connected
                        // entry, and all connected entries come before the rest.
                        var firstRemaining = true
                        for ((id, name) in sorted) {
                            val isConnected = id in connected.value
                            // When nothing is connected, no divider is drawn, since the list is
                            // then a single group.
                            if (!isConnected && firstRemaining && connected.value.isNotEmpty()) {
                                HorizontalDivider()
                                firstRemaining = false
                            }
                            // Selecting an entry closes the menu and clears the typed key.
                            DropdownMenuItem(
                                text = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Connected entries are drawn in the success colour, in
                                        // semi-bold and with a check icon, so the two groups can
                                        // be told apart.
                                        val color = if (isConnected) OC.extra.success else MaterialTheme.colorScheme.onSurface
                                        val mod = Modifier.weight(1f)
                                        Text(if (isConnected) "$name  ·  connected" else name, mod, color = color,
                                            fontWeight = if (isConnected) FontWeight.SemiBold else FontWeight.Normal)
                                        if (isConnected) Icon(Icons.Rounded.CheckCircle, null, Modifier.size(16.dp), tint = OC.extra.success)
                                    }
                                },
                                trailingIcon = {
                                    Text(if (isConnected) "Edit" else "Add", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                },
                                onClick = { pick.value = id; key.value = ""; menu.value = false },
                            )
                            if (isConnected) firstRemaining = true
                        }
                    }
                }

                // ── Key entry, or a confirmation once the picked provider is connected.
                val chosen = catalog.value.firstOrNull { it.first == pick.value }
                // chosenName falls back to the raw id, or to an empty string when nothing is
                // picked.
                val chosenName = chosen?.second ?: pick.value.orEmpty()
                // toEdit means the picked provider is already connected. Together with replace it
                // selects the view: a connected pick with replace false gives the confirmation,
                // with replace true the form for another key. An unconnected or null pick always
                // gives the form.
                val toEdit = pick.value != null && pick.value in connected.value
                when {
                    // Connected: confirm it and list its saved keys.
                    toEdit && !replace.value -> {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Icon(Icons.Rounded.CheckCircle, null, Modifier.size(20.dp), tint = OC.extra.success)
                            Column(Modifier.weight(1f)) {
                                Text("$chosenName is connected", style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    "Its key is saved. For safety a saved key is not shown again. Pick its models with the model button in any chat.",
                                    color = scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // pick.value is non-null here because toEdit requires it. The first
                        // callback clears the shared error and passes a non-null id on to onDone;
                        // the second stores its message in error.
                        KeyRingSection(
                            pick.value!!,
                            { id -> error.value = null; id?.let(onDone) },
                            { error.value = it },
                        )
                        // Turning replace on swaps this confirmation for the key form, starting
                        // from an empty key.
                        TextButton(
                            onClick = { key.value = ""; replace.value = true },
                        ) { Text("Add another key") }
                    }
                    // New provider, or another key for a connected one.
                    else -> {
                        // The label field appears only when adding a further key to a connected
                        // provider. Input is cut to 60 characters, so a 75-character paste keeps
                        // its first 60.
                        if (toEdit) {
                            // A label to tell this provider's keys apart.
                            OutlinedTextField(
                                value = keyLabel.value,
                                onValueChange = { keyLabel.value = it.take(60) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Key label (optional)") },
                                singleLine = true,
                            )
                        }
                        // Every edit is trimmed, so leading or trailing spaces from a paste are
                        // dropped before the key can be saved.
                        OutlinedTextField(
                            value = key.value,
                            onValueChange = { key.value = it.trim() },
                            modifier = Modifier.fillMaxWidth(),
                            label = {
                                Text(
                                    if (toEdit) "$chosenName API key (replaces the saved one)"
                                    else "$chosenName API key",
                                )
                            },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        // saving is set before the coroutine launches, so the button is disabled
                        // at once and a second tap cannot start another save while one is running.
                        Button(
                            enabled = !saving.value && pick.value != null && key.value.isNotBlank(),
                            onClick = {
                                saving.value = true
                                scope.launch {
                                    // pick and key are read when the coroutine runs, while toEdit
                                    // is the value captured by the composition that built this
                                    // click handler.
                                    val id = pick.value!!
                                    val entered = key.value
                                    // runCatching sends any exception from either call into the
                                    // failure branch. In that case the typed key stays in the
                                    // field so it can be corrected.
                                    runCatching {
                                        if (toEdit) {
                                            // A further key for a connected provider goes through
                                            // KeyRing with the optional label; a first key goes
                                            // through app.api.setProviderKey.
                                            KeyRing.op("add", id, key = entered, label = keyLabel.value)
                                        } else {
                                            app.api.setProviderKey(id, entered)
                                        }
                                    }
                                        .onSuccess {
                                            key.value = ""
                                            error.value = null
                                            // Adding to a Set means a provider that is already in
                                            // connected is not listed twice.
                                            connected.value = connected.value + id
                                            // After adding another key, clearing the label and
                                            // replace returns to the confirmation view; a first
                                            // key instead hands the id to onDone.
                                            if (toEdit) {
                                                keyLabel.value = ""
                                                replace.value = false
                                            } else {
                                                onDone(id)
                                            }
                                        }
                                        .onFailure { error.value = "Couldn't save that key. Check it and try again." }
                                    // This runs after either outcome, so the button becomes usable
                                    // again whether the save worked or failed.
                                    saving.value = false
                                }
                            },
                        ) { Text(if (saving.value) "Saving…" else if (toEdit) "Add key" else "Save key") }
                        // Cancel resets replace, the key and the label, which goes back to the
                        // confirmation view without saving anything.
                        if (toEdit) {
                            TextButton(
                                onClick = { replace.value = false; key.value = ""; keyLabel.value = "" },
                            ) { Text("Cancel") }
                        }
                    }
                }
            }
        }
    }
    }
}
