/*
 * Holds a file's content as optional text, with a binary flag and an optional MIME type.
 */
package com.lormedor.ocremote.data

data class FileContent(
    val text: String?,
    val binary: Boolean,
    val mime: String?,
)
