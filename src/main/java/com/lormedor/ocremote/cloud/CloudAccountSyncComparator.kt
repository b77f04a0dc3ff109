package com.lormedor.ocremote.cloud

import kotlinx.serialization.json.JsonObject
import java.util.Comparator

/** Newest first. */
private class CloudAccountSyncComparator : Comparator<JsonObject> { override fun compare(a: JsonObject, b: JsonObject) = compareValues(CloudAccount.syncUpdated(b), CloudAccount.syncUpdated(a)) }
