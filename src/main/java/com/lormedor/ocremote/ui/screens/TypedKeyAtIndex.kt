/*
 * Turns an index into its item's key using the given lambda.
 */
package com.lormedor.ocremote.ui.screens

private class TypedKeyAtIndex<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
