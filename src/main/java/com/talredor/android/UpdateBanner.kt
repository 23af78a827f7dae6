/*
 * Renders a banner for the app's self-update flow, choosing its content from the current
 * UpdateState and hiding it for Idle and Checking. Installs started from the Available and Failed
 * states go through update, which asks downloadAsk whether a data-usage prompt is needed before
 * calling Updater.install. Two pieces of local state work together: hidden holds a LATER
 * dismissal, and ask holds a pending data prompt that DataAskDialog shows until it is dismissed.
 * Failed and UpToDate use the card background with ink text; the other states use gold with onGold
 * text.
 */
package com.talredor.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * APK self-update banner: asks before spending metered data on a download,
 * shows the downloading/installing phase, the install-permission step,
 * and failures.
 */
@Composable
fun UpdateBanner(state: UpdateState, serverRunning: Boolean) {
    val ctx = LocalContext.current
    // Keyed on state, so a LATER dismissal lasts only until the state changes; any new state makes
    // the banner visible again.
    var hidden by remember(state) { mutableStateOf(false) }
    var ask by remember { mutableStateOf<DataAsk?>(null) }
    val visible = !hidden && state !is UpdateState.Idle &&
        state !is UpdateState.Checking && state !is UpdateState.UpToDate

    /** Never spend metered data without an ask; the size counts as at least 1 MB. */
    fun update(m: UpdateLogic.Manifest?) {
        // A null result from downloadAsk means no prompt is needed, so install starts at once;
        // otherwise the prompt is stored and its callback starts the install.
        val meter = DataMeter.net.value
        val next = downloadAsk(
            limitMb = Prefs(ctx).dataLimitMb,
            metered = meter.metered,
            mobileToday = DataMeter.usage.value.mobile,
            what = "The TalreDor update",
            mb = ((m?.size ?: 0L) / DataLogic.MB).toInt().coerceAtLeast(1),
        ) { Updater.install(ctx) }
        if (next == null) Updater.install(ctx) else ask = next
    }
    // Closing the dialog clears ask, which removes the dialog on the next recomposition.
    ask?.let { a -> DataAskDialog(a) { ask = null } }

    // UpToDate is excluded from visible but added back here, so it is shown even when hidden is
    // set.
    AnimatedVisibility(visible = visible || state is UpdateState.UpToDate) {
        val ok = state is UpdateState.Failed || state is UpdateState.UpToDate
        val fg = if (ok) VP.ink else VP.onGold
        Banner(accent = if (ok) VP.card else VP.gold) {
            when (state) {
                is UpdateState.Available -> {
                    val m = state.m
                    Text("UPDATE AVAILABLE", color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    if (m.notes.isNotBlank()) {
                        Text(m.notes, color = fg, fontSize = 14.sp)
                    }
                    Text(
                        String.format("%.0f MB", m.size / 1e6) +
                            if (Updater.metered(ctx)) t(" · you're on mobile data: Wi‑Fi is better for this") else "",
                        color = fg, fontSize = 12.sp,
                    )
                    // Only adds a notice; the banner itself does not save or stop the server.
                    if (serverRunning) Text(
                        "Your server will be saved and stopped while the app updates.",
                        color = fg, fontSize = 12.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        VpButton("UPDATE NOW", onClick = { update(m) }, container = VP.grass,
                            modifier = Modifier.weight(1f))
                        // Hides the banner only on screen; the update state itself is not changed.
                        VpGhostButton("LATER", onClick = { hidden = true }, modifier = Modifier.weight(1f))
                    }
                }
                is UpdateState.Downloading -> {
                    Text(t("DOWNLOADING UPDATE… {pct}%", "pct" to state.pct),
                        color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Converts a percent to a 0–1 fraction; for example, a pct of 45 gives 0.45.
                    LinearProgressIndicator(progress = { state.pct / 100f }, modifier = Modifier.fillMaxWidth(),
                        color = VP.onGold, trackColor = VP.onGold.copy(alpha = 0.25f))
                }
                is UpdateState.Installing -> {
                    Text("UPDATING", color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Passes no progress value, so the bar is indeterminate while installing.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(),
                        color = VP.onGold, trackColor = VP.onGold.copy(alpha = 0.25f))
                    Text(state.note, color = fg, fontSize = 13.sp)
                    Text(
                        "If Android asks, tap Update. The app restarts when it's done.",
                        color = fg, fontSize = 12.sp,
                    )
                }
                is UpdateState.NeedsPermission -> {
                    Text("ONE QUICK STEP", color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Android needs you to allow TalreDor to install updates. " +
                            "Switch on “Allow from this source”, come back, and tap Update again.",
                        color = fg, fontSize = 14.sp,
                    )
                    // This retry calls Updater.install directly and skips the data-usage prompt
                    // that update applies.
                    VpButton("UPDATE NOW", onClick = { Updater.install(ctx) }, container = VP.grass,
                        modifier = Modifier.fillMaxWidth())
                }
                is UpdateState.Failed -> {
                    Text("UPDATE PROBLEM", color = VP.red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(state.message, color = fg, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // TRY AGAIN appears only when the failure carries a manifest, and it goes
                        // back through update and its data check.
                        state.m?.let { m ->
                            VpButton("TRY AGAIN", onClick = { update(m) }, container = VP.grass,
                                modifier = Modifier.weight(1f))
                        }
                        // Dismissal goes through Updater rather than the local hidden flag, so the
                        // state itself is changed.
                        VpGhostButton("CLOSE", onClick = { Updater.dismiss() }, modifier = Modifier.weight(1f))
                    }
                }
                is UpdateState.UpToDate -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("You're up to date.", color = fg, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton({ Updater.dismiss() }) { Text(t("OK"), color = VP.gold) }
                }
                else -> {}
            }
        }
    }
}
