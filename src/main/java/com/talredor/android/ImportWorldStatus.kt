package com.talredor.android

import android.content.Context
import android.net.Uri
import java.io.File

// importWorldStatus: import a picked world-backup ZIP. The import takes a file, so the picked content is copied
// to a cache file first, and that copy is deleted whatever the outcome.
fun importWorldStatus(ctx: Context, uri: Uri, runner: BackupRunner): BackupStatus {
  // The millisecond timestamp keeps separate imports from sharing a cache file.
  val staged = File(ctx.cacheDir, "vp-import-${System.currentTimeMillis()}.zip")
  return try {
    val input = ctx.contentResolver.openInputStream(uri)
      ?: return BackupStatus(code = "bad-backup", error = "That file could not be opened.")
    input.use { stream -> staged.outputStream().use { out -> stream.copyTo(out, 64 * 1024) } }
    // The input is closed before the staged copy is imported.
    runner.importWorld(staged)
  } finally {
    // Runs on every exit, including the unopenable-file return and a failing import.
    staged.delete()
  }
}
