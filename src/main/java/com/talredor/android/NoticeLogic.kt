package com.talredor.android

import kotlin.ranges.coerceAtLeast

/**
 * Pure rules for TalreDor's LOCAL-server chat announcements.
 */
object NoticeLogic {
    const val MAX_CHAT = 200
    const val REPEAT_QUIET_MS = 600_000L

    // Reminder offsets in seconds before the due time; each is only added when
    // the interval exceeds it by more than 30 seconds.
    private val REMINDERS = listOf(300, 60)

    /**
     * Control characters, DEL and the § sign become spaces. Whitespace runs collapse to one space,
     * and the result is trimmed and then cut to MAX_CHAT characters.
     */
    fun chatSafe(text: String?): String =
        (text ?: "")
            .replace(Regex("[\\u0000-\\u001F\\u007F\\u00A7]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_CHAT)

    fun timeLeftPhrase(seconds: Long): String {
        if (seconds <= 0) return "now"
        if (seconds < 60) return "in less than a minute"
        // Rounds up to whole minutes, so 61 s becomes 2 minutes.
        val minutes = (seconds + 59) / 60
        return when {
            minutes == 1L -> "in 1 minute"
            // At 120 minutes or more the phrase switches to the nearest hour. Example: 150 minutes
            // gives (150+30)/60 = 3 hours.
            minutes < 120 -> "in $minutes minutes"
            else -> "in about ${(minutes + 30) / 60} hours".let { hours ->
                val n = hours.removePrefix("in about ").removeSuffix(" hours").toLong()
                "in about $n hour${if (n == 1L) "" else "s"}"
            }
        }
    }

    /**
     * The chat lines to send, each paired with its offset in seconds from the
     * start. A blank message or a repeating 0-second timer yields no lines.
     */
    fun plan(message: String, seconds: Int, repeat: Boolean): List<Pair<Int, String>> {
        val clean = chatSafe(message)
        if (clean.isEmpty()) return emptyList()
        // Negative seconds are treated as 0.
        val interval = seconds.coerceAtLeast(0)
        val events = mutableListOf<Pair<Int, String>>()
        // Without repeat, a line is sent at once, carrying the countdown if there is a due time.
        if (!repeat) events += 0 to "[TalreDor] $clean".let {
            if (interval > 0) "$it (${timeLeftPhrase(interval.toLong())})" else it
        }
        if (interval > 0) {
            // Example: 400 s adds a line at 100 ("in 5 minutes") and one at 340 ("in 1 minute"),
            // and then the final line at 400 reads "now".
            for (r in REMINDERS) if (interval > r + 30) {
                events += (interval - r) to "[TalreDor] $clean (${timeLeftPhrase(r.toLong())})"
            }
            events += interval to "[TalreDor] $clean (${timeLeftPhrase(0)})"
        }
        return events
    }
}
