package com.talredor.android

object DataLogic {
    /**
     * Decimal megabyte, not 1,048,576, so a 500 MB limit is 500,000,000 bytes.
     */
    const val MB = 1_000_000L
    const val DEFAULT_LIMIT_MB = 500
    const val BONUS_MB = 250
    const val BIG_DOWNLOAD_MB = 8

    /** Limit choices. [WIFI_ONLY] = never use mobile data (hosting blocked). */
    const val WIFI_ONLY = -1
    const val UNLIMITED = 0
    /**
     * The two sentinels share this list with plain MB values; any value at or below zero has no
     * cap in level and fraction.
     */
    val LIMITS = listOf(WIFI_ONLY, 250, 500, 1_000, 2_000, UNLIMITED)

    enum class Level { OK, WARN, OVER }
    enum class HostCheck { OK, WIFI_ONLY, OVER_LIMIT }
    enum class DownloadCheck { OK, ASK, BLOCKED }

    /** One day's byte counters, split by link. Persisted by the store. */
    data class Counters(
        val day: String,       // yyyy-MM-dd this counter belongs to
        val mobile: Long,      // bytes moved over a metered link today
        val wifi: Long,        // bytes moved over an unmetered link today
        val bonusMb: Int,      // extra mobile allowance granted today
    )

    /** Render a limit setting for the UI. */
    fun limitLabel(limitMb: Int): String = when {
        limitMb == WIFI_ONLY -> "Wi‑Fi only"
        limitMb == UNLIMITED -> "No limit"
        /**
         * Only whole thousands become GB: 2000 shows "2 GB", 1500 stays "1500 MB".
         */
        limitMb >= 1_000 && limitMb % 1_000 == 0 -> "${limitMb / 1_000} GB"
        else -> "$limitMb MB"
    }

    /**
     * Charge [bytes] to today's counters, splitting by link type and rolling the
     * day over when needed. Pure; the store persists the result.
     */
    fun add(c: Counters, today: String, bytes: Long, metered: Boolean): Counters {
        val n = bytes.coerceAtLeast(0)
        // A new day drops the bonus along with both counters, so bonus headroom lasts one day.
        val base = if (c.day != today) Counters(today, 0, 0, 0) else c
        return if (metered) base.copy(mobile = base.mobile + n) else base.copy(wifi = base.wifi + n)
    }

    /** Mobile usage level for the dashboard and thresholds. */
    fun level(mobileUsed: Long, limitMb: Int, bonusMb: Int): Level {
        if (limitMb <= 0) return Level.OK // unlimited never warns; Wi‑Fi-only handled by hostCheck
        // Bonus raises the cap: 500 + 250 gives 750,000,000 bytes.
        val cap = (limitMb + bonusMb).toLong() * MB
        return when {
            mobileUsed >= cap -> Level.OVER
            // Integer form of used/cap ≥ 0.8: with a 500 MB limit and no bonus, WARN starts at
            // 400,000,000 bytes.
            mobileUsed * 10 >= cap * 8 -> Level.WARN // ≥80 %
            else -> Level.OK
        }
    }

    /** 0f..1f progress across the effective cap, or null when unlimited. */
    fun fraction(mobileUsed: Long, limitMb: Int, bonusMb: Int): Float? {
        if (limitMb <= 0) return null
        val cap = (limitMb + bonusMb).toLong() * MB
        return (mobileUsed.toFloat() / cap.toFloat()).coerceIn(0f, 1f)
    }

    /** Gate starting a server on mobile data. Pure over current settings/usage. */
    fun hostCheck(limitMb: Int, bonusMb: Int, mobileUsed: Long, metered: Boolean): HostCheck =
        when {
            // Checked first, so Wi‑Fi-only mode never blocks hosting on an unmetered link.
            !metered -> HostCheck.OK                 // Wi‑Fi: no gate needed
            limitMb == WIFI_ONLY -> HostCheck.WIFI_ONLY
            // WARN still allows hosting; only reaching the full cap refuses.
            level(mobileUsed, limitMb, bonusMb) == Level.OVER -> HostCheck.OVER_LIMIT
            else -> HostCheck.OK
        }

    /**
     * Gate a large in-app download. Over Wi‑Fi it's free; on mobile it asks
     * first (or is blocked in Wi‑Fi-only mode).
     */
    fun downloadCheck(limitMb: Int, metered: Boolean): DownloadCheck = when {
        !metered -> DownloadCheck.OK
        limitMb == WIFI_ONLY -> DownloadCheck.BLOCKED
        else -> DownloadCheck.ASK
    }

    /** The per-player figure, given as a range. */
    fun perPlayerText(): String =
        fill("about 10\u201350 MB per hour for each player online (much more while they explore new land)")

    /** Format a byte count compactly: "0 MB", "312 MB", "4.3 GB". */
    fun format(bytes: Long): String = when {
        bytes <= 0 -> "0 MB"
        bytes < MB -> "<1 MB"
        // Rounds to nearest: 312,500,000 bytes shows "313 MB".
        bytes < 1_000 * MB -> "${(bytes + MB / 2) / MB} MB"
        else -> "%.1f GB".format(bytes / 1_000_000_000.0)
    }

    /**
     * Bytes to charge for one sampling interval: the growth of the cumulative
     * counter, with reboot/counter-reset safe handling (a negative delta means
     * the counter restarted, so the current value is all new traffic).
     */
    fun delta(last: Long, now: Long): Long = when {
        // The store's -1 "no baseline" lands here, so the first sample charges nothing.
        last < 0 || now < 0 -> 0
        now >= last -> now - last
        else -> now // counter reset (reboot / OS clear): count only what's here
    }

    /** Rough first-run download estimate in MB. */
    fun installEstimateMb(fabric: Boolean, bedrock: Boolean): Int =
        (if (fabric) 70 else 110) + (if (bedrock) 25 else 0)
}
