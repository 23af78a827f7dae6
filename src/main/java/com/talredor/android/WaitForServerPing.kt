package com.talredor.android

import android.content.Context
import com.talredor.go.mobile.Mobile
import kotlinx.coroutines.delay

/**
 * Checks every half second, for up to five minutes, until the service is alive
 * and the server answers a local ping on port 25565.
 */
internal suspend fun waitForServerPing(ctx: Context) {
    repeat(600) {
        // 600 tries at 500 ms is 300 s; afterwards it returns without signalling failure.
        if (ServerService.isAlive(ctx) && Mobile.pingLocal(25565L).isNotEmpty()) return
        delay(500)
    }
}
