package com.talredor.android

/** Restores the given backup through the runner. */
suspend fun restoreBackup(runner: BackupRunner, entry: BackupEntry) {
    // Only the entry's name is passed to the runner.
    runner.restore(entry.name)
}
