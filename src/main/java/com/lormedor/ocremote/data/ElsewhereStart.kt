package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

/**
 * Runs the Elsewhere loop in AppScope; cancelling the returned Job stops it.
 */
fun App.startElsewhere() = AppScope.launch { Elsewhere.loop(this@startElsewhere) }
