package com.talredor.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Poll the runner until the scope is cancelled. */
suspend fun pollBackups(
    runner: BackupRunner,
    files: Files,
    status: MutableState<BackupStatus>,
    items: MutableState<List<BackupEntry>>,
    now: MutableLongState,
) {
    while (true) {
        // Both reads may block, so they run on the IO dispatcher, and one pass yields the status
        // and list together.
        val (state, list) = withContext(Dispatchers.IO) { runner.status() to Backups.list(files.backups) }
        status.value = state
        items.value = list
        // Stamped after the read, so isActive and the screen judge the status against the same
        // moment.
        now.longValue = System.currentTimeMillis()
        // Poll faster while a backup is running.
        delay(if (state.isActive(now.longValue)) 400L else 2000L)
    }
}
