package com.talredor.android

// listBackupsForImport: the backups found in the backups directory, reloaded after an import.
fun listBackupsForImport(files: Files): List<BackupEntry> = Backups.list(files.backups)
