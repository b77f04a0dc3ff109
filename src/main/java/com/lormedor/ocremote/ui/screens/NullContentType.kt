package com.lormedor.ocremote.ui.screens

// Default content type for list items: every item shares the same (null) type.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every argument, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
