/*
 * Keeps the backup schedule settings and turns them to and from JSON; parse never throws, and any
 * field that is missing, of the wrong type or out of range falls back on its own to the
 * constructor default.
 */
package com.talredor.android

import org.json.JSONObject

data class BackupSettings(
    val auto: Boolean = true,
    val intervalMin: Int = 30,
    val keep: Int = 3,
) {
    fun toJson(): String =
        JSONObject().put("auto", auto).put("intervalMin", intervalMin).put("keep", keep).toString()

    companion object {
        val INTERVALS = listOf(10, 15, 30, 60, 120, 240)
        val KEEPS = listOf(2, 3, 5, 10)
        val INTERVAL_RANGE = 5..720
        val KEEP_RANGE = 1..30

        fun parse(text: String?): BackupSettings {
            val defaults = BackupSettings()
            if (text.isNullOrBlank()) return defaults
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return defaults
            // Parsed values are bounded by the ranges, not by the INTERVALS and KEEPS lists, so an
            // intervalMin of 45 survives while 1000 becomes 30.
            return BackupSettings(
                auto = if (o.has("auto") && o.get("auto") is Boolean) o.getBoolean("auto") else defaults.auto,
                intervalMin = o.optInt("intervalMin", defaults.intervalMin).takeIf { it in INTERVAL_RANGE }
                    ?: defaults.intervalMin,
                keep = o.optInt("keep", defaults.keep).takeIf { it in KEEP_RANGE } ?: defaults.keep,
            )
        }
    }
}
