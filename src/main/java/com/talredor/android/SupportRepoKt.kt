@file:JvmName("SupportRepoKt")

package com.talredor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Open a UPI payment app with the amount preselected. If no UPI app is present,
 * or none takes the intent, copy the UPI ID to the clipboard instead. Returns an
 * info message to show when we copied instead, or null when an app took it.
 */
fun tipWithUpi(ctx: Context, amountInr: Int?): String? {
    // ctx may not be an Activity, and starting one from another context needs
    // FLAG_ACTIVITY_NEW_TASK.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SupportLogic.upiUri(amountInr)))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Asking for resolvers first means the copy path does not depend on startActivity throwing.
    if (ctx.packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
        try {
            ctx.startActivity(intent)
            return null
        } catch (_: Exception) { /* fall through to the copy path */ }
    }
    // Reached both when no app resolves and when the start failed.
    copyUpiId(ctx)
    return t(
        "No UPI app found, so the UPI ID {id} was copied. Paste it into any payment app, " +
            "or use GitHub Sponsors.",
        "id" to SupportLogic.UPI_ID,
    )
}

/** Put the UPI ID on the clipboard. */
fun copyUpiId(ctx: Context) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    cm.setPrimaryClip(ClipData.newPlainText("TalreDor UPI ID", SupportLogic.UPI_ID))
}

/** Open an https link in a browser; anything that is not https is ignored. */
fun openLink(ctx: Context, url: String) {
    if (!url.startsWith("https://")) return
    // A missing browser is dropped silently.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
