/*
 * Supplies a comparison on the created value for sorting sessions; equal created values compare as
 * zero.
 */
package com.lormedor.ocremote.data

internal class SessionCreatedComparator : Comparator<SessionInfo> {
    /**
     * Sorts ascending by created.
     */
    override fun compare(a: SessionInfo, b: SessionInfo): Int = compareValues(a.created, b.created)
}
