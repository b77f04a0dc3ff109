/*
 * Maps an index to its item's key; the index must lie within items.
 */
package com.lormedor.ocremote.ui.screens

private class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
