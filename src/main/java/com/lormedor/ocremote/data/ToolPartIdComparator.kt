package com.lormedor.ocremote.data

private class ToolPartIdComparator<T> : Comparator<T> {
    /**
     * Throws ClassCastException for any element that is not a Part.Tool; sorts ascending by id.
     */
    override fun compare(a: T, b: T): Int = run { (a as Part.Tool); (b as Part.Tool); compareValues(a.id, b.id) }
}
