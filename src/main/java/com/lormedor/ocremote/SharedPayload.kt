package com.lormedor.ocremote

import android.net.Uri

/** What another app shared into this one (ACTION_SEND / SEND_MULTIPLE): its text and its files. */
data class SharedPayload(val text: String?, val uris: List<Uri>)
