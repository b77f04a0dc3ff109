package com.lormedor.ocremote.data

import android.content.ContentResolver

import com.lormedor.ocremote.local.LocalRuntime

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

// Writes the items straight into the local rootfs when the configured server
// is the local one. Returns false when this path can't be used or fails.
internal suspend fun uploadDirect(
  state: AppState,
  items: List<UploadItem>,
  dir: String,
  rel: String,
  temp: Boolean,
  resolver: ContentResolver,
  onProgress: (Float) -> Unit,
): Boolean {
  // Any exception, including a failed read or write, makes this return false instead of
  // propagating.
  runCatching {
    if (!state.app.local.installed) return false
    if (!LocalRuntime.isLocalUrl(state.app.store.config.value?.url)) return false
    // Items with neither bytes nor a content source can't be written here.
    if (items.any { it.bytes == null && it.source == null }) return false
    val root = state.app.local.rootfs.canonicalFile
    val base = File(root, dir.trimStart('/'))
    if (!base.isDirectory) return false
    if (!base.canonicalPath.startsWith(root.path)) return false
    // An empty rel targets the dir itself.
    val target = if (rel.isEmpty()) base else File(base, rel)
    // Checked before mkdirs, so only the batch that creates the dir counts as fresh.
    val fresh = !target.exists()
    if (!target.isDirectory && !target.mkdirs()) return false
    // Re-check the real path the writes will land on (a symlinked rel must
    // not escape the root).
    if (!target.canonicalPath.startsWith(root.path)) return false
    // Every item's real path must also stay inside the root.
    val rootPath = root.toPath()
    if (items.any { !File(base, it.path).canonicalFile.toPath().startsWith(rootPath) }) return false
    // First temp batch: self-gitignore the scratch dir.
    if (temp && fresh) File(target, ".gitignore").writeText("*\n")
    // Weighted stream copy; each file counts at least one byte.
    val totalBytes = items.sumOf { (if (it.source != null) it.size else it.bytes!!.size.toLong()).coerceAtLeast(1L) }.toFloat()
    var done = 0L
    for (item in items) {
      val out = File(base, item.path).canonicalFile
      if (!out.toPath().startsWith(rootPath)) return false
      val src = item.source
      if (src == null) {
        out.writeBytes(item.bytes!!)
        done += item.bytes.size
        onProgress((done / totalBytes).coerceAtMost(1f))
      } else {
        // A null stream throws, which the outer catch turns into false.
        val input = resolver.openInputStream(src) ?: throw IOException("Couldn't read ${item.path}")
        input.use { ins ->
          FileOutputStream(out).use { os ->
            val buf = ByteArray(65536)
            while (true) {
              val n = ins.read(buf)
              if (n < 0) break
              os.write(buf, 0, n)
              done += n
              // Capped at 1 because a source can yield more bytes than its declared size.
              onProgress((done / totalBytes).coerceAtMost(1f))
            }
          }
        }
      }
    }
    return true
  }.onFailure { return false }
  return false
}
