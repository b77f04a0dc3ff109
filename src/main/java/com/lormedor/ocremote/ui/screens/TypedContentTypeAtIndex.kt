/*
 * Turns an index into its item's content type using the given lambda.
 */
package com.lormedor.ocremote.ui.screens

private class TypedContentTypeAtIndex<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
