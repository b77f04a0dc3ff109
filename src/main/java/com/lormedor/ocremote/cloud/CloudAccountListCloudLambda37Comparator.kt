package com.lormedor.ocremote.cloud

import java.util.Comparator

/**
 * Arguments are swapped so a larger updatedAt sorts first, giving newest first.
 */
private class CloudAccountListCloudLambda37Comparator : Comparator<CloudSession> { override fun compare(a: CloudSession, b: CloudSession) = compareValues(b.updatedAt, a.updatedAt) }
