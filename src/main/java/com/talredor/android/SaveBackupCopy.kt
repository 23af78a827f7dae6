package com.talredor.android

import android.content.Context
import android.net.Uri
import java.io.File

// saveBackupCopy: copy a backup ZIP from the backups directory to a user-chosen URI; false if the URI could not be
// opened or the copy failed.
fun saveBackupCopy(ctx: Context, uri: Uri, files: Files, entry: BackupEntry): Boolean = try {
  val out = ctx.contentResolver.openOutputStream(uri) ?: return false
  out.use { stream -> File(files.backups, entry.name).inputStream().use { it.copyTo(stream) } }
  true
} catch (t: Throwable) {
  // Any failure, including a missing backup file or a write error, yields false instead of
  // throwing.
  false
}
