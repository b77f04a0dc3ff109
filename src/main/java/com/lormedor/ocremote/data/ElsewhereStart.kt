package com.lormedor.ocremote.data

import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

/**
 * Runs the Elsewhere loop in the app's scope; cancelling the returned Job stops it.
 */
fun App.startElsewhere() = scope.launch { Elsewhere.loop(this@startElsewhere) }
