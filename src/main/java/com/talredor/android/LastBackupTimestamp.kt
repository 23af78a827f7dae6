package com.talredor.android

// lastBackupTimestamp: the creation time of the first listed backup not made before a restore, or 0 if there is none.
fun lastBackupTimestamp(files: Files): Long = Backups.list(files.backups).firstOrNull { it.reason != "before-restore" }?.createdAt ?: 0L
