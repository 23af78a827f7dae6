package com.talredor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches support.json, the data behind the Support screen. A cached copy in
 * filesDir is used while it is fresh; otherwise it is downloaded again, unless
 * the Settings data limit blocks that. When no usable download arrives, the
 * cached copy or the bundled defaults are used.
 */
object SupportRepo {
    private const val UA = "TalreDor-Android (+https://tipjar.example)"

    /** How long the cached copy counts as fresh: 12 hours. */
    private const val MAX_AGE_MS = 12L * 60 * 60 * 1000

    /**
     * force skips only the freshness check. When the data limit blocks the download, a forced load
     * still returns the cached copy or the defaults.
     */
    fun load(ctx: Context, force: Boolean = false): SupportLogic.Info {
        val file = File(ctx.filesDir, "support-cache.json")
        // An unreadable or unusable cache counts as none, so it is neither returned as fresh nor
        // used as the fallback.
        val cached = runCatching { if (file.isFile) file.readText() to file.lastModified() else null }
            .getOrNull()
            ?.takeIf { SupportLogic.isUsable(it.first) }

        // Fresh and wanted: the copy on disk is still good.
        if (cached != null && !force &&
            System.currentTimeMillis() - cached.second < MAX_AGE_MS
        ) return SupportLogic.parse(cached.first)

        // Skip the download when the data limit blocks it.
        if (DataLogic.downloadCheck(Prefs(ctx).dataLimitMb, DataMeter.net.value.metered)
            != DataLogic.DownloadCheck.BLOCKED
        ) {
            // Any failure in fetch, such as a timeout, a non-200 answer or an I/O error, is
            // swallowed so the fallback below runs.
            try {
                val raw = fetch()
                if (SupportLogic.isUsable(raw)) {
                    // A failed cache write must not sink a good fetch: the fresh
                    // copy is handed out either way.
                    runCatching { file.writeText(raw) }
                    return SupportLogic.parse(raw)
                }
            } catch (_: Exception) {
            }
        }
        // Fall back to the on-disk copy, or to the bundled defaults.
        return cached?.let { SupportLogic.parse(it.first) } ?: SupportLogic.DEFAULTS
    }

    private fun fetch(): String {
        val conn = URL("https://tipjar.example/support.json").openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("User-Agent", UA)
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            // A redirect answer is not followed, so it fails the 200 check.
            conn.instanceFollowRedirects = false
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            // Reads until the end or 65537 chars, whichever comes first; anything past that is
            // never read.
            return conn.inputStream.reader().buffered()
                .use {
                    val buf = CharArray(65537)
                    // A body may arrive in several pieces, so reads go on until read returns -1.
                    var n = 0
                    while (n < buf.size) n += it.read(buf, n, buf.size - n).takeIf { r -> r >= 0 } ?: break
                    String(buf, 0, n)
                }
        } finally {
            // Runs on the error paths too, so a failed request still releases the connection.
            conn.disconnect()
        }
    }
}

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
