package com.lormedor.ocremote.data

import java.io.InputStream
import kotlin.jvm.internal.Ref

internal fun fillBuffer(ins: InputStream, buf: ByteArray, filled: Ref.IntRef) {
    // read may return fewer bytes than asked, so loop until full or end of stream.
    while (filled.element < buf.size) {
        val r = ins.read(buf, filled.element, buf.size - filled.element)
        if (r < 0) break
        filled.element += r
    }
}
