/*
 * Names compare as plain strings, case-sensitive: "B.json" precedes "a.json".
 */
package com.lormedor.ocremote.design

import java.io.File

/** Orders files by name, ascending. */
private class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
