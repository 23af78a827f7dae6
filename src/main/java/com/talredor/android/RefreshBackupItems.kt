package com.talredor.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// refreshBackupItems: act on a backup entry off the main thread, then reload the list shown on screen.
suspend fun refreshBackupItems(files: Files, entry: BackupEntry, items: MutableState<List<BackupEntry>>) {
  // Reloaded only after the entry action finishes, so the list shows its result.
  withContext(Dispatchers.IO) { deleteBackup(files, entry) }
  items.value = withContext(Dispatchers.IO) { listBackups(files) }
}
