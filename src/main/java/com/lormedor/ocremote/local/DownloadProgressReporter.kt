package com.lormedor.ocremote.local

import kotlin.jvm.internal.Ref

/** Reports download progress as the fraction of bytes done out of the total. */
private class DownloadProgressReporter(
    private val progress: (Float) -> Unit,
    private val done: Ref.LongRef,
    private val total: Long
) {
    fun report() {
        progress(done.element.toFloat() / total)
    }
}
