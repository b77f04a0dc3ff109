/*
 * Orders projects by their updated value, largest first, by swapping the compared arguments.
 */
package com.lormedor.ocremote.data

import java.util.Comparator

internal class ProjectsByUpdatedDescending : Comparator<ProjectInfo> {
    override fun compare(a: ProjectInfo, b: ProjectInfo): Int = compareValues(b.updated, a.updated)
}
