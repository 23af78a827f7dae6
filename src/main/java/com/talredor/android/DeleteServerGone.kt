package com.talredor.android

import android.content.Context

/** Deletes the server files under the app's files directory. */
internal fun deleteServerGone(ctx: Context): Boolean = ServerDelete.delete(ctx.filesDir)
