/*
 * Plain value record of a template's name, description, mode and text fields.
 */
package com.lormedor.ocremote.ui.screens

data class Template(
  val name: String,
  val description: String,
  val mode: String,
  val prompt: String,
  val edit: String,
  val bash: String,
)
