package com.talredor.android

import android.content.Context

/** Suspends until the server has stopped. */
internal suspend fun awaitServerStopped(ctx: Context) = ServerService.awaitStopped(ctx)
