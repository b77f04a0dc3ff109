package com.lormedor.ocremote.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

// Icon and verb label shown for a tool.
data class ToolMeta(val icon: ImageVector, val label: String)
