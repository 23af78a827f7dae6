package com.talredor.android

import android.content.Context

/** Take one DataMeter sample, then check whether the server service is alive. */
internal fun aliveAfterSample(ctx: Context): Boolean {
    // The sample is always taken, before and regardless of the alive check.
    DataMeter.sample()
    return ServerService.isAlive(ctx)
}
