/*
 * Captures the arguments of one KeyRing.op call at construction, so the call can be stored and run
 * later by invoking it.
 */
package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.KeyRing

private class KeyRingOpAction(
    private val name: String,
    private val provider: String,
    private val id: String,
    private val label: String,
    private val on: Boolean,
    private val mode: String,
) {
    suspend operator fun invoke() {
        KeyRing.op(name, provider, id, label = label, on = on, mode = mode)
    }
}
