package com.talredor.android

/**
 * Deletes a backup. The returned `Result` holds any failure, which the caller
 * reports.
 */
@Suppress("TooGenericExceptionCaught")
suspend fun deleteBackup(files: Files, entry: BackupEntry): Result<Unit> = try {
    Backups.delete(files.backups, entry.name)
    Result.success(Unit)
} catch (e: Throwable) {
    // Any Throwable from the delete is returned as a failure, not thrown.
    Result.failure(e)
}
