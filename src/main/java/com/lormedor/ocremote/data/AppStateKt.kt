package com.lormedor.ocremote.data

internal const val PAGE = 20
const val HELPER_TITLE = "⚙ Opencode Remote helper"
// Default folder for temporary uploads.
const val TEMP_UPLOADS = "_uploads"
