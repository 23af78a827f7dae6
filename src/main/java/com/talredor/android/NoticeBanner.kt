/*
 * Shows an announcement in a gold banner with its message, an optional countdown to its due time,
 * and a chat note when the server is running. A clock state is refreshed every 15 seconds, so the
 * countdown recomposes without per-second updates.
 */
package com.talredor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Banner for a locally-scheduled server notice; the countdown re-derives
 *  every 15s. */
@Composable
fun NoticeBanner(a: Announcement, serverRunning: Boolean) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the announcement, so a new one restarts the loop; the loop is cancelled when the
    // banner leaves composition.
    LaunchedEffect(a) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(15_000)
        }
    }
    Banner {
        Text(
            "ANNOUNCEMENT",
            color = VP.onGold,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(a.message, color = VP.onGold, fontSize = 14.sp)
        if (a.dueAtMs > 0) {
            // Example: a due time 90,500 ms ahead gives 90 seconds, "in 2 minutes"; a past due
            // time clamps to 0, "now".
            val seconds = ((a.dueAtMs - now.longValue) / 1000).coerceAtLeast(0)
            Text(
                t("Happens {when}.", "when" to NoticeLogic.timeLeftPhrase(seconds)),
                color = VP.onGold,
                fontSize = 12.sp
            )
        }
        if (serverRunning) Text(
            "Players on your server are told in the game's chat.",
            color = VP.onGold,
            fontSize = 12.sp
        )
    }
}
