package com.talredor.android

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Keeps the last-backup line current: reads the last backup time on the IO dispatcher, then
 *  re-checks every 20 s so the line ticks up while the screen is open. */
suspend fun lastBackupLineLoop(files: Files, last: MutableLongState, now: MutableLongState) {
    while (true) {
        val t = withContext(Dispatchers.IO) { lastBackupTimestamp(files) }
        // Refreshing now along with last lets the elapsed time grow each pass, even when the
        // backup time is unchanged.
        last.longValue = t; now.longValue = System.currentTimeMillis()
        delay(20_000)
    }
}
