/*
 * Reads repeatedly until the buffer is full or the stream ends, returning bytes filled.
 */
package com.lormedor.ocremote.data

import java.io.InputStream

internal fun fillBuffer(ins: InputStream, buf: ByteArray): Int {
    var filled = 0
    while (filled < buf.size) {
        val r = ins.read(buf, filled, buf.size - filled)
        if (r < 0) break
        filled += r
    }
    return filled
}
