/*
 * Compares JSON objects by their "updated" string with the arguments swapped, so larger strings
 * sort first and missing values sort last.
 */
package com.lormedor.ocremote.design

import kotlinx.serialization.json.JsonObject

/** Newest first by `updated`; a missing value counts as "". */
private class DescendingByUpdated : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues((DesignStore.str(b, "updated") ?: ""), (DesignStore.str(a, "updated") ?: ""))
}
