package com.lormedor.ocremote.cloud

import java.io.File

// Moves a share file or folder to the trash instead of deleting it, then
// refreshes and requests a sync.
private fun deleteRelative(rel: String) {
    // No share folder means nothing to trash, refresh or sync.
    val root = FileShare.folder() ?: return
    FileShare.toTrash(root, File(root, rel))
    FileShare.refresh()
    FileShare.request()
}
