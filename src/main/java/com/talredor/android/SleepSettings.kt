/*
 * Holds the power-saving settings and converts them to and from JSON; parse falls back to the
 * default for each field it cannot read.
 */
package com.talredor.android

import org.json.JSONObject

/** 休眠策略设置。纯数据 + (反)序列化,无副作用;IDLE_RANGE 是解析时 idleMin 的合法区间,预设见 IDLES。 */
data class SleepSettings(
    val auto: Boolean = true,     // 自动节电总开关
    val idleMin: Int = 20,        // 空闲多久后进入留守(分钟)
) {
    /** 持久化用的 JSON(键 = 字段名)。 */
    fun toJson(): String =
        org.json.JSONObject().put("auto", auto).put("idleMin", idleMin).toString()

    companion object {
        // idleMin 的合法区间,解析时越界的值回到默认
        val IDLE_RANGE = 5..360
        // idleMin 预设
        val IDLES = listOf(10, 20, 30, 60)

        /** 容错解析持久化 blob:空串/坏 JSON/类型不符/越界/缺项都回到默认值。 */
        fun parse(text: String?): SleepSettings {
            if (text.isNullOrBlank()) return SleepSettings()
            // Malformed JSON throws; runCatching turns that into null, so the whole result becomes
            // default.
            val o = runCatching { org.json.JSONObject(text) }.getOrNull() ?: return SleepSettings()
            // The type check rejects values such as the string "true" or 1, so they yield the
            // default.
            val auto = if (o.has("auto") && o.get("auto") is Boolean) o.getBoolean("auto")
                       else SleepSettings().auto
            // optInt accepts numeric strings and truncates doubles: "30" gives 30, 12.9 gives 12.
            val idle = o.optInt("idleMin", SleepSettings().idleMin)
            // For example, 400 lies outside 5..360 and becomes 20.
            val idleOk = if (idle in IDLE_RANGE) idle else SleepSettings().idleMin
            return SleepSettings(auto = auto, idleMin = idleOk)
        }
    }
}
