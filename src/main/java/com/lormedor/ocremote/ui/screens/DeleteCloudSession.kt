package com.lormedor.ocremote.ui.screens

import androidx.compose.runtime.MutableState
import com.lormedor.ocremote.cloud.CloudAccount
import com.lormedor.ocremote.cloud.CloudSession
import kotlinx.coroutines.CancellationException

suspend fun deleteCloudSession(cloud: CloudAccount, session: CloudSession, busy: MutableState<String?>, open: MutableState<CloudSession?>, error: MutableState<String?>, list: MutableState<List<CloudSession>>, notice: MutableState<String?>) {
    busy.value = "Deleting…"
    try {
        cloud.deleteBackupSession(session.info.id)
        open.value = null
        // A reload failure is also reported as "Delete failed".
        load(cloud, error, list)
        notice.value = "Deleted from cloud"
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        notice.value = "Delete failed: ${e.message}"
    }
    // Runs after success and failure alike, because the catch above swallows every other Exception;
    // a cancellation is passed on and skips it.
    busy.value = null
}

// Lists the backup again; throws when the cloud can't be read.
private suspend fun load(cloud: CloudAccount, error: MutableState<String?>, list: MutableState<List<CloudSession>>) {
    list.value = cloud.listCloud()
    error.value = null
}
