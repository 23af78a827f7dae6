package com.talredor.android

// listBackups: the backups found in the backups directory.
fun listBackups(files: Files): List<BackupEntry> = Backups.list(files.backups)
