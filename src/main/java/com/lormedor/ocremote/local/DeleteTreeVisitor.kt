/*
 * Removes a directory tree bottom-up: each directory is opened to mode 0770 before its entries are
 * visited, files are deleted as reached, and each directory is deleted last.
 */
package com.lormedor.ocremote.local

import android.system.Os
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Deletes files and symlinks, best-effort; chmods directories so they can be removed. */
private class DeleteTreeVisitor : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult {
        try { Os.chmod(d.toString(), 504) } catch (_: Exception) {} // 0o770 so read/write/traverse work
        return FileVisitResult.CONTINUE
    }
    override fun visitFile(f: Path, attrs: BasicFileAttributes): FileVisitResult {
        Files.deleteIfExists(f)
        return FileVisitResult.CONTINUE
    }
    /**
     * An entry that could not be read is still deleted, and the walk goes on.
     */
    override fun visitFileFailed(f: Path, exc: IOException): FileVisitResult {
        try { Files.deleteIfExists(f) } catch (_: Exception) {}
        return FileVisitResult.CONTINUE
    }
    /**
     * This runs after every child has been visited, so the directory is normally empty by now. If
     * anything is left, the failed delete is ignored.
     */
    override fun postVisitDirectory(d: Path, exc: IOException?): FileVisitResult {
        try { Files.deleteIfExists(d) } catch (_: Exception) {}
        return FileVisitResult.CONTINUE
    }
}
