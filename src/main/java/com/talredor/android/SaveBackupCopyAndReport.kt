package com.talredor.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// saveBackupCopyAndReport: copy a backup ZIP to the user-chosen URI off the main thread, and state the outcome.
suspend fun saveBackupCopyAndReport(ctx: Context, uri: Uri, files: Files, entry: BackupEntry, note: MutableState<String>) {
  val ok = withContext(Dispatchers.IO) { saveBackupCopy(ctx, uri, files, entry) }
  // The note is set after the copy finishes, on the caller's context rather than the IO thread.
  note.value = if (ok) t("Copy saved.") else t("Could not save the copy.")
}
