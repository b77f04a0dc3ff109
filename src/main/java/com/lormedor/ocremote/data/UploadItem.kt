package com.lormedor.ocremote.data

import android.net.Uri

// One file queued for upload: either in-memory bytes or a content source of
// the given size.
internal class UploadItem(
  val path: String,
  val b64: String,
  val bytes: ByteArray?,
  val source: Uri? = null,
  val size: Long = -1L,
)
