/*
 * Fills a thermal flag and a battery (percent, charging) pair from one system read each.
 */
package com.talredor.android

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.compose.runtime.MutableState

/** Sample the thermal state and the battery level / charging state for the main screen. */
internal fun sampleHotAndBattery(
    ctx: Context,
    hot: MutableState<Boolean>,
    battery: MutableState<Pair<Int, Boolean>>,
) {
    // Below API 29 the && stops before the thermal call, so hot is false; otherwise a status of 2
    // or higher counts.
    hot.value = Build.VERSION.SDK_INT >= 29 &&
        ctx.getSystemService(PowerManager::class.java).currentThermalStatus >= 2
    // A null receiver returns the sticky battery intent without registering.
    val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    // Level 45 with scale 50 gives 90; missing values fall back to 100.
    val pct = if (level >= 0 && scale > 0) level * 100 / scale else 100
    val charging = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    battery.value = pct to charging
}
