package com.lormedor.ocremote.data

import android.net.Uri

/** An outgoing file: its metadata and URL, and optionally the source it came from. */
data class OutFile(
    val mime: String,
    val filename: String,
    val url: String,
    val source: Uri? = null,
    val sourceName: String? = null,
    val sourceMime: String? = null,
    val sourceSize: Long = -1L,
)
