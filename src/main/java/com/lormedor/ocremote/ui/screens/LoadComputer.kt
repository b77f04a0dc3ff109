package com.lormedor.ocremote.ui.screens

import com.lormedor.ocremote.cloud.LinkedComputer

// Null on any failure.
suspend fun loadComputer(designs: ComputerDesigns): LinkedComputer? =
    runCatching { designs.computer() }.getOrNull()
