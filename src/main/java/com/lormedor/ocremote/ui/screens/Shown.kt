/*
 * Holds one displayed screen image with its tag, screen size and cursor position.
 */
package com.lormedor.ocremote.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

class Shown(
  val image: ImageBitmap,
  val tag: String,
  val screenW: Int,
  val screenH: Int,
  val cursorX: Int,
  val cursorY: Int,
)
