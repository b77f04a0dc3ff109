package com.lormedor.ocremote.ui.components

/** Kind of a line in a unified diff. */
enum class DiffKind { Ctx, Add, Del, Hunk }
