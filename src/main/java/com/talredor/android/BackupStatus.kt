package com.talredor.android

import org.json.JSONObject

/**
 * Where a backup or restore stands.
 */
data class BackupStatus(
    val running: Boolean = false,
    /** auto | manual | stop | before-restore | before-import | restore | import */
    val reason: String = "",
    /** What it is doing: checking | zipping | starting | saving-current | swapping | unpacking | failed */
    val phase: String = "",
    val done: Long = 0,
    val total: Long = 0,
    val error: String = "",
    /** failed | too-big | unsafe | no-world | busy | disk-full | not-talredor | bad-backup | missing | bad-name */
    val code: String = "",
    val finishedAt: Long = 0,
    val lastName: String = "",
    /** Heartbeat: a run counts as active only if the status was touched recently. */
    val updatedAt: Long = 0,
) {
    /** Running, and touched within [STALE_MS]. */
    fun isActive(nowMs: Long): Boolean = running && nowMs - updatedAt < STALE_MS

    /**
     * Keys must match those read by parse; a key renamed on one side reads back as false, "" or 0.
     */
    fun toJson(): String = JSONObject()
        .put("running", running).put("reason", reason).put("phase", phase)
        .put("done", done).put("total", total).put("error", error)
        .put("code", code).put("finishedAt", finishedAt).put("lastName", lastName)
        .put("updatedAt", updatedAt).toString()

    /**
     * With STALE_MS at 180 000, a run last touched at t stays active until t + 179 999 ms, so
     * writers must refresh updatedAt more often than that.
     */
    companion object {
        /** A run that has not been touched for this long is no longer treated as active. */
        const val STALE_MS: Long = 180_000

        // Never throws: null or unparsable text gives the idle default. Missing keys read as
        // false, "" or 0, so a status without updatedAt is never active.
        fun parse(text: String?): BackupStatus {
            val o = runCatching { JSONObject(text.orEmpty()) }.getOrNull() ?: return BackupStatus()
            return BackupStatus(
                running = o.optBoolean("running"),
                reason = o.optString("reason"),
                phase = o.optString("phase"),
                done = o.optLong("done"),
                total = o.optLong("total"),
                error = o.optString("error"),
                code = o.optString("code"),
                finishedAt = o.optLong("finishedAt"),
                lastName = o.optString("lastName"),
                updatedAt = o.optLong("updatedAt"),
            )
        }
    }
}
