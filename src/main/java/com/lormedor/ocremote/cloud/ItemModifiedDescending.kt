package com.lormedor.ocremote.cloud

/** Newest first. */
private class ItemModifiedDescending : Comparator<FileShare.Item> {
    /**
     * Comparing b to a reverses the order, so larger modified values sort first.
     */
    override fun compare(a: FileShare.Item, b: FileShare.Item) =
        b.modified.compareTo(a.modified)
}
