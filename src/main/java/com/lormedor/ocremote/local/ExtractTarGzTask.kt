package com.lormedor.ocremote.local

import android.system.Os
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Extracts a `tar.gz` archive into [dest]. Mode and symlink changes go through
 * android.system.Os, and failures there are swallowed.
 */
internal class ExtractTarGzTask(
    private val dest: File,
    private val file: File,
    private val runtime: LocalRuntime,
    private val progress: (Float) -> Unit
) {
    private fun isWithin(root: File, f: File): Boolean = try {
        val p = f.canonicalPath
        p == root.path || p.startsWith(root.path.trimEnd(File.separatorChar) + File.separator)
    } catch (_: IOException) {
        false
    }

    suspend fun run() {
        dest.mkdirs()
        val root = dest.canonicalFile
        // Fraction-done estimator: compressed bytes consumed vs. archive size.
        val total = file.length().toFloat()
        val counting = LocalRuntime.CountingStream(BufferedInputStream(FileInputStream(file), 65536))
        val input = GZIPInputStream(counting, 65536)
        val hdr = ByteArray(512)
        var longName: String? = null
        var longLink: String? = null
        var ppath: String? = null
        var plink: String? = null
        val hardlinks = ArrayList<Pair<File, String>>()
        val dirModes = ArrayList<Pair<File, Int>>()
        var lastReportBytes = 0L
        val reportIntervalBytes = 512 * 1024
        while (runtime.readFully(input, hdr)) {
            if (hdr.all { it == 0.toByte() }) break  // a zero block marks the end of the archive
            currentCoroutineContext().ensureActive()
            val type = hdr[156].toInt().toChar()
            val size = runtime.octal(hdr, 124, 12)
            val mode = runtime.octal(hdr, 100, 8).toInt()
            val name = longName ?: ppath ?: run {
                val prefix = runtime.cstr(hdr, 345, 155)
                val base = runtime.cstr(hdr, 0, 100)
                if (prefix.isNotEmpty()) "$prefix/$base" else base
            }
            val link = longLink ?: plink ?: runtime.cstr(hdr, 157, 100)
            when (type) {
                'L' -> { // GNU long name for the next entry
                    longName = runtime.readString(input, size); runtime.skipPad(input, size); continue
                }
                'K' -> { // GNU long link for the next entry
                    longLink = runtime.readString(input, size); runtime.skipPad(input, size); continue
                }
                'x' -> { // PAX extended header
                    val map = runtime.parsePax(runtime.readString(input, size)); runtime.skipPad(input, size)
                    ppath = map["path"]; plink = map["linkpath"]; continue
                }
                'g' -> { runtime.skip(input, size); runtime.skipPad(input, size); continue } // global pax ignored
            }
            longName = null; longLink = null; ppath = null; plink = null
            val n = name.removePrefix("./").trimEnd('/')
            if (n.isEmpty() || n.split('/').any { it == ".." }) { runtime.skip(input, size); runtime.skipPad(input, size); continue } // path-traversal guard
            val out = File(dest, n)
            // Entries whose parent resolves (e.g. through an extracted symlink) outside dest are skipped.
            if (!isWithin(root, out.parentFile ?: dest)) { runtime.skip(input, size); runtime.skipPad(input, size); continue }
            when (type) {
                '0', '\u0000', '7' -> { // regular file (incl. GNU sparse '7')
                    out.parentFile?.mkdirs()
                    if (out.exists() || runtime.isSymlink(out)) out.delete() // don't open() through a symlink left by an earlier '2'
                    FileOutputStream(out).use { fos -> runtime.copyN(input, fos, size) }
                    runtime.skipPad(input, size)
                    // Keep the recorded permission bits, always with owner read/write.
                    try { Os.chmod(out.absolutePath, (mode and 0b111_111_111) or 0b110_000_000) } catch (_: Exception) {}
                    if (counting.count - lastReportBytes > reportIntervalBytes) {
                        lastReportBytes = counting.count
                        withContext(Dispatchers.Main) {
                            progress((counting.count / total).coerceIn(0f, 1f))
                        }
                    }
                    continue
                }
                '5' -> { out.mkdirs(); dirModes += out to mode } // dir
                '1' -> hardlinks += out to link.removePrefix("./") // hard link — defer till all files exist
                '2' -> { // symlink, failures ignored
                    out.parentFile?.mkdirs()
                    try { Os.symlink(link, out.absolutePath) } catch (_: Exception) {}
                }
                else -> {} // other types: the data is skipped below
            }
            runtime.skip(input, size); runtime.skipPad(input, size)
        }
        for ((out, target) in hardlinks) {
            val src = File(dest, target)
            if (src.exists() && isWithin(root, src) && isWithin(root, out.parentFile ?: dest)) {
                out.parentFile?.mkdirs()
                try { src.copyTo(out, overwrite = true); Os.chmod(out.absolutePath, Os.stat(src.absolutePath).st_mode and 0xFFF) }
                catch (_: Exception) {}
            }
        }
        // Directory modes are applied last, always keeping owner read/write/search,
        // so a restrictive recorded mode doesn't block creating entries inside.
        for ((d, m) in dirModes) {
            try { Os.chmod(d.absolutePath, (m and 0b111_111_111) or 0b111_000_000) } catch (_: Exception) {}
        }
        input.close()
    }
}
