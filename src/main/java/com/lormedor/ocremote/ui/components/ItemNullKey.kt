/*
 * Gives every item a null key, whatever the item is.
 */
package com.lormedor.ocremote.ui.components

private class ItemNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
