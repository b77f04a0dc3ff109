/*
 * Handler that passes a design id and optional source to DesignStore.importAsset, returning its
 * result.
 */
package com.lormedor.ocremote.design

/** Editor bridge: stages an image as an asset of the given design. */
private class ImportForEditor(private val id: String, private val src: String?) : Handler {
    override suspend operator fun invoke(): Any? = DesignStore.importAsset(id, src)
}
