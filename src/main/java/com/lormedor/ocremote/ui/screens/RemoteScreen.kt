package com.lormedor.ocremote.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

private val KEYS = listOf(
    "Enter" to "enter", "Esc" to "escape", "Tab" to "tab", "⌫" to "backspace",
    "Del" to "delete", "←" to "left", "↑" to "up", "↓" to "down", "→" to "right",
    "Ctrl+C" to "ctrl+c", "Ctrl+V" to "ctrl+v", "Ctrl+X" to "ctrl+x", "Ctrl+Z" to "ctrl+z",
    "Ctrl+A" to "ctrl+a", "Ctrl+S" to "ctrl+s", "Alt+Tab" to "alt+tab", "Win" to "win",
    "Alt+F4" to "alt+f4", "Space" to "space", "PgUp" to "pageup", "PgDn" to "pagedown",
    "Home" to "home", "End" to "end", "F5" to "f5", "F11" to "f11"
)

// (action id, label) pairs for the quick actions.
private val QUICK_EASY = listOf("vol-down" to "Volume −", "vol-up" to "Volume +", "mute" to "Mute", "play" to "Play / Pause", "prev" to "Previous", "next" to "Next", "desktop" to "Show desktop")
private val QUICK_ASK  = listOf("lock" to "Lock", "sleep" to "Sleep", "restart" to "Restart", "shutdown" to "Shut down")

// Walk the context chain to the hosting Activity. A context is often a
// ContextWrapper rather than an Activity directly, so a bare `as? Activity`
// cast is not enough.
private fun Context.findActivity(): Activity? {
    var c: Context? = this
    while (c != null) {
        if (c is Activity) return c
        // A context that is neither an Activity nor a ContextWrapper ends the walk with null.
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

/** Centered rect an image occupies inside a letterboxed viewport, preserving
 *  its aspect ratio. */
private fun fit(bw: Float, bh: Float, iw: Int, ih: Int): FloatArray {
    // Zero heights are clamped to 1 so neither aspect ratio divides by zero.
    val ia = iw.toFloat() / ih.coerceAtLeast(1).toFloat()
    val ba = bw / bh.coerceAtLeast(1f)
    val dw: Float; val dh: Float
    // A box wider than the image fills its height and centers horizontally; otherwise it fills the
    // width. E.g. box 1000x500, image 1920x1080: ia≈1.78, ba=2, so dh=500, dw≈889, ox≈56, oy=0.
    if (ba > ia) { dh = bh; dw = bh * ia } else { dw = bw; dh = bw / ia }
    return floatArrayOf((bw - dw) / 2f, (bh - dh) / 2f, dw, dh)   // {ox, oy, dw, dh}
}
