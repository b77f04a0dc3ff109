/*
 * Reads the whole URI content into memory; null when no stream opens.
 */
package com.lormedor.ocremote.data

import android.content.ContentResolver
import android.net.Uri

internal fun readUploadBytes(cr: ContentResolver, uri: Uri): ByteArray? {
    return cr.openInputStream(uri)?.use { it.readBytes() }
}
