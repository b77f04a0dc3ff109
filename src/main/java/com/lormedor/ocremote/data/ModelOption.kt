package com.lormedor.ocremote.data

/** A selectable model with its provider's display name. */
data class ModelOption(
    val ref: ModelRef,
    val name: String,
    val providerName: String,
    val vision: Boolean = false,
)
