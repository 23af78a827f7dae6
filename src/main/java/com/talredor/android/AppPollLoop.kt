/*
 * Keeps the UI state holders current by sampling the service, then looping forever: each round
 * reads the log tail from the byte offset in pos, updates the log, player and whitelist states,
 * reads device heat and battery, sleeps, and samples again. The offset in pos persists across
 * rounds and calls. Sampling before the loop and at the end of each round means every round acts
 * on the most recent up value.
 */
package com.talredor.android

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Polls forever: whether the service is alive, the server status, new log lines
 * (online players, whitelist answers) and, while the server is up, heat and battery.
 * Waits 1.5 s between rounds while the server is up, 3 s otherwise.
 */
internal suspend fun appPollLoop(
    pos: Ref.LongRef,
    ctx: Context,
    alive: MutableState<Boolean>,
    status: MutableState<JSONObject?>,
    files: Files,
    log: MutableState<List<String>>,
    online: MutableState<List<String>>,
    wlNote: MutableState<Pair<String, Boolean>?>,
    wlWait: MutableState<Boolean>,
    hot: MutableState<Boolean>,
    battery: MutableState<Pair<Int, Boolean>>,
) {
                        // The first sample happens before the loop, so the first round already
                        // knows whether the server is up.
                        var up = withContext(Dispatchers.IO) { aliveAfterSample(ctx) }
                        alive.value = up
                        status.value = if (up) withContext(Dispatchers.IO) { pingLocalJson() } else null
                    while (true) {
                        val r = withContext(Dispatchers.IO) {
                            val len = files.log.length()
                            // Reading starts at the saved offset, and the file length is taken in
                            // the same IO block.
                            Pair(tail(files.log.path, pos.element).first, len)
                        }
                        val fresh = r.first; val len = r.second
                        // A shorter log than before means it was started over: clear what was shown.
                        if (len < pos.element) { log.value = emptyList(); online.value = emptyList() }
                        // The next round reads from here: if the log grows from 1000 to 1200
                        // bytes, the next tail starts at 1200.
                        pos.element = len
                        if (fresh.isNotEmpty()) {
                            // Only the newest 400 lines are kept: 390 shown plus 20 fresh gives
                            // 410, so the oldest 10 are dropped.
                            log.value = (log.value + fresh).takeLast(400)
                            online.value = Players.apply(online.value, fresh)
                            val ans = Whitelist.answer(fresh)
                            if (ans != null) { wlNote.value = Whitelist.message(ans); wlWait.value = false }
                        }
                        // While the server is down, the player list is emptied even if the fresh
                        // lines named players.
                        if (!up) online.value = emptyList()
                        if (up) withContext(Dispatchers.IO) {
                            val power = ctx.getSystemService(PowerManager::class.java)
                            // The thermal status needs API 29, so older devices are never marked
                            // hot.
                            hot.value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null &&
                                power.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
                            val bm = ctx.getSystemService(BatteryManager::class.java)
                            // Without a battery manager, the previous battery value stays.
                            if (bm != null)
                                battery.value = Pair(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), bm.isCharging)
                        } else hot.value = false
                        delay(if (up) 1500L else 3000L)
                        // Sampling again after the delay gives the next round the current state.
                        up = withContext(Dispatchers.IO) { aliveAfterSample(ctx) }
                        alive.value = up
                        status.value = if (up) withContext(Dispatchers.IO) { pingLocalJson() } else null
                    }
}
