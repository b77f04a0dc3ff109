package com.lormedor.ocremote.data

internal class SessionCreatedComparator<T> : Comparator<T> {
    /**
     * Throws ClassCastException for any element that is not a SessionInfo; sorts ascending by
     * created.
     */
    override fun compare(a: T, b: T): Int = run { (a as SessionInfo); (b as SessionInfo); compareValues(a.created, b.created) }
}
