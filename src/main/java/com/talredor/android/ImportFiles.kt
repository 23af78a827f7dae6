package com.talredor.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked documents into the current folder keeping their names, on IO.
suspend fun importFiles(dir: MutableState<File>, uris: List<Uri>, ctx: Context, tick: MutableIntState, msg: MutableState<String>) {
    // Resolved before switching to IO, so the state is read on the caller's thread.
    val target = dir.value
    val done = withContext(Dispatchers.IO) {
        var n = 0
        for (uri in uris) {
            // A pick whose name can't be found is skipped and not counted.
            val name = fileName(ctx, uri) ?: continue
            val dest = File(target, name)
            // Drops names that would land outside target, such as "../x" or "a/b".
            if (!isDirectlyIn(target, dest)) continue
            try {
                // A file already there with the same name is overwritten; a pick with no stream is
                // skipped and not counted.
                (ctx.contentResolver.openInputStream(uri) ?: continue).use { input ->
                    FileOutputStream(dest).use { out -> input.copyTo(out, 65536) }
                }
                n++
            } catch (_: Throwable) {
                // an unreadable pick or a failed write: skip just this one
            }
        }
        n
    }
    // Bumped even when nothing was added.
    tick.intValue++
    msg.value = when {
        done == 1 -> t("Added 1 file — restart the server to load it.")
        done > 1 -> t("Added {n} files — restart the server to load them.", "n" to done)
        else -> t("Couldn't add those files.")
    }
}

// True when f names an entry directly inside the folder base.
private fun isDirectlyIn(base: File, f: File): Boolean = try {
    // Canonical forms resolve ".." and symlinks before the parents are compared.
    f.canonicalFile.parentFile == base.canonicalFile
} catch (_: IOException) {
    false
}
