/*
 * Sealed update status: Idle, Downloading with a Float progress, Ready holding a File, or Failed
 * with a message.
 */
package com.lormedor.ocremote.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState

    data class Downloading(val progress: Float) : UpdateState

    data class Ready(val file: File) : UpdateState

    data class Failed(val message: String) : UpdateState

}
