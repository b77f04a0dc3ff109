/*
 * Compares tool parts by id; being private, it is visible only within this file.
 */
package com.lormedor.ocremote.data

private class ToolPartIdComparator : Comparator<Part.Tool> {
    /**
     * Sorts ascending by id.
     */
    override fun compare(a: Part.Tool, b: Part.Tool): Int = compareValues(a.id, b.id)
}
