/*
 * Reads total memory and processor count from the running system and packs them into a
 * Tuning.Device.
 */
package com.talredor.android

import android.app.ActivityManager
import android.content.Context

/** Build a [Tuning.Device] from the live system totals. */
fun deviceOf(ctx: Context): Tuning.Device {
    val mi = ActivityManager.MemoryInfo()
    // getMemoryInfo fills mi in place, so the object must be created first.
    ctx.getSystemService(ActivityManager::class.java).getMemoryInfo(mi)
    // totalMem is in bytes; dividing by 1_048_576 gives whole MiB, so 8_589_934_592 bytes becomes
    // 8192.
    return Tuning.Device(
        (mi.totalMem / 1_048_576L).toInt(),
        Runtime.getRuntime().availableProcessors(),
    )
}
