/*
 * Value record bundling an update's version, notes, size, sha256, url and mandatory flag.
 */
package com.lormedor.ocremote.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val size: Long,
    val sha256: String,
    val url: String,
    val mandatory: Boolean,
)
