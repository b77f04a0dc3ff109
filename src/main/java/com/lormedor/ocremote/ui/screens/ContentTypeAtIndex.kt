/*
 * Turns a per-item content-type lambda into a lookup by index into items.
 */
package com.lormedor.ocremote.ui.screens

private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
