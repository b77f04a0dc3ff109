package com.lormedor.ocremote.ui.screens

// Default content type for list items: every item shares the same (null) type.
internal object SharedScreenDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every argument, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
