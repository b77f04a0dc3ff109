/*
 * Orders projects by their updated value, largest first.
 */
package com.lormedor.ocremote.data

private class ProjectInfoUpdatedDescending : Comparator<ProjectInfo> {
    override fun compare(a: ProjectInfo, b: ProjectInfo) = compareValues(b.updated, a.updated)
}
