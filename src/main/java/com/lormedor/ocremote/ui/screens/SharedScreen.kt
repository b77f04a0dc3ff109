package com.lormedor.ocremote.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormedor.ocremote.cloud.FileShare
import kotlinx.coroutines.launch

/**
 * Files shared between this phone and the computer: the sync status, sending files over, and the
 * folder's files to share on or remove.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedScreen(onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val status by FileShare.status.collectAsStateWithLifecycle()
    val items by FileShare.items.collectAsStateWithLifecycle()
    val progress by FileShare.progress.collectAsStateWithLifecycle()
    val pending by FileShare.pending.collectAsStateWithLifecycle()
    var folder by remember { mutableStateOf(FileShare.folder()) }
    val removeTarget = remember { mutableStateOf<FileShare.Item?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) FileShare.pending.value = FileShare.pending.value + uris
    }

    LaunchedEffect(folder) {
        if (folder == null) return@LaunchedEffect
        FileShare.refresh()
        FileShare.autoSync()
    }
    // Files picked here or shared from other apps land in the folder, then go to the computer.
    LaunchedEffect(folder, pending) {
        if (folder == null || pending.isEmpty()) return@LaunchedEffect
        val uris = pending
        FileShare.pending.value = emptyList()
        val n = FileShare.import(uris)
        FileShare.request()
        snack.showSnackbar(if (n == uris.size) "Added $n file(s); sending them to the computer" else "Added $n of ${uris.size} files")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Shared files") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        if (folder == null) {
            Column(Modifier.padding(pad).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Keep a folder the same on this phone and your computer.", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Files you put in it, or share to it from any app, go to the computer, and the computer's go to the phone.",
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = { folder = FileShare.setUp(true) }) { Text("Use a \"PocketCrew\" folder in my storage") }
                OutlinedButton(onClick = { folder = FileShare.setUp(false) }) { Text("Keep the files inside the app") }
            }
        } else {
            LazyColumn(
                Modifier.padding(pad).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item(key = "status") { SharedStatusItem(cs, status, progress, pick) }
                if (items.isEmpty()) item(key = "empty") {
                    Text("Nothing is shared yet.", Modifier.padding(14.dp), color = cs.onSurfaceVariant)
                }
                items(items, key = { it.rel }) { SharedFileRow(it, cs, ctx, scope, snack, removeTarget) }
            }
        }
    }

    removeTarget.value?.let { item ->
        AlertDialog(
            onDismissRequest = { removeTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget.value = null
                    scope.launch { FileShare.delete(item.rel); FileShare.request() }
                }) { Text("Remove", color = cs.error) }
            },
            dismissButton = { TextButton(onClick = { removeTarget.value = null }) { Text("Cancel") } },
            title = { Text("Remove ${item.rel.substringAfterLast('/')}?") },
            text = { Text("It moves to the shared folder's hidden trash, where it is kept for 30 days.") },
        )
    }
}
