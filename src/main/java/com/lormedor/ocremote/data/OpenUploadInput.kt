package com.lormedor.ocremote.data

import android.content.ContentResolver
import android.net.Uri

import java.io.InputStream

// Opens the content source of a queued upload through the ContentResolver.
internal fun openUploadInput(resolver: ContentResolver, uri: Uri): InputStream? =
  resolver.openInputStream(uri)
