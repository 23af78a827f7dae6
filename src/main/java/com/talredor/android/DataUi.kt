/*
 * Builds the data-use screens: a Wi‑Fi settings shortcut, a gate that turns a download check into
 * a dialog model, the dialog that shows that model, a banner for metered networks, and the
 * settings panel. A caller first runs downloadAsk. A null result means it starts the download
 * itself; otherwise it hands the DataAsk to DataAskDialog, whose confirm button closes the dialog
 * and then runs onGo. DataPanel only reads the Net and Usage snapshots it is given and reports
 * changes through its callbacks. The banner's hidden flag and the panel's saverChanged flag are
 * remembered state local to each composable.
 */
package com.talredor.android

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun openWifiSettings(ctx: Context) {
    // runCatching swallows any failure from startActivity, so the buttons that call this do
    // nothing rather than crash. NEW_TASK is needed because ctx may not be an Activity.
    runCatching {
        ctx.startActivity(
            Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Asks before a download, with a shortcut to the Wi‑Fi settings. */
@Composable
fun DataAskDialog(ask: DataAsk, onClose: () -> Unit) {
    // The context is read during composition because LocalContext cannot be read inside the click
    // lambdas that use it.
    val ctx = LocalContext.current
    // Tapping outside and the Wi‑Fi button both call onClose; the Wi‑Fi button also opens the
    // settings screen.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(ask.title) },
        text = { Text(ask.body) },
        confirmButton = {
            if (ask.go != null) {
                // onClose runs before onGo, so the dialog is dismissed before the download action
                // starts.
                TextButton(onClick = { onClose(); ask.onGo() }) { Text(ask.go.orEmpty()) }
            } else {
                // A null go, as downloadAsk builds for BLOCKED, leaves only an OK that closes the
                // dialog; onGo is never run.
                TextButton(onClick = onClose) { Text("OK") }
            }
        },
        dismissButton = {
            TextButton(onClick = { onClose(); openWifiSettings(ctx) }) { Text("WI‑FI SETTINGS") }
        },
    )
}

/**
 * Runs the cost gate for a big download: either say why Wi‑Fi is
 * needed, ask before eating mobile data, or let it go. Returns the dialog to
 * show (or null to proceed silently).
 */
fun downloadAsk(
    limitMb: Int,
    metered: Boolean,
    mobileToday: Long,
    what: String,
    mb: Int,
    onGo: () -> Unit,
): DataAsk? {
    // what is filled once and reused by both message bodies below.
    val whatL = fill(what)
    // Only limitMb and metered decide the branch; mobileToday and mb only feed the message text.
    return when (DataLogic.downloadCheck(limitMb, metered)) {
        // OK returns no dialog, and onGo is not called here, so the caller must start the download
        // itself on null.
        DataLogic.DownloadCheck.OK -> null
        // go = null means the dialog offers no way to download; the user can only close it or open
        // the Wi‑Fi settings.
        DataLogic.DownloadCheck.BLOCKED -> DataAsk(
            title = fill("Connect to Wi‑Fi first"),
            body = fill(
                "{what} is about {mb} MB, and TalreDor is set to Wi‑Fi only. " +
                    "Connect to Wi‑Fi, or change the limit under Data use on the main screen.",
                mapOf(
                    "what" to whatL,
                    "mb" to mb,
                ),
            ),
            go = null,
        )
        // The body quotes today's mobile usage through DataLogic.format and appends a separately
        // filled paragraph after a blank line; confirming runs onGo.
        DataLogic.DownloadCheck.ASK -> DataAsk(
            title = fill("Download on mobile data?"),
            body = fill(
                "{what} is about {mb} MB. You're on mobile data, so it counts against your plan " +
                    "(TalreDor has used {used} today).",
                mapOf(
                    "what" to whatL,
                    "mb" to mb,
                    "used" to DataLogic.format(mobileToday),
                ),
            ) + "\n\n" + fill("Wi‑Fi is better for this: it's free and faster."),
            go = fill("Download anyway"),
            onGo = onGo,
        )
    }
}

@Composable
fun MobileDataBanner(net: DataMeter.Net) {
    val ctx = LocalContext.current
    // hidden survives network changes while the banner stays in composition, so after HIDE it does
    // not reappear on a later switch back to mobile data.
    var hidden by remember { mutableStateOf(false) }
    AnimatedVisibility(net.metered && !hidden) {
        Banner {
            Text(
                t("You're on mobile data right now, so any hosting here uses your plan. Wi‑Fi doesn't use it."),
                color = VP.ink, fontSize = 12.sp,
            )
            TextButton(onClick = { openWifiSettings(ctx) }) { Text("WI‑FI", fontSize = 11.sp) }
            TextButton(onClick = { hidden = true }) { Text("HIDE", fontSize = 11.sp) }
        }
    }
}

/**
 * Private to this file and used only as the progress bar's track colour; each read builds a new
 * Color.
 */
private val VP.outline: Color
    get() = Color(0xFFE6DCC6)

/** The settings card: usage today, the limit, and what hosting costs. */
@Composable
fun DataPanel(
    net: DataMeter.Net,
    usage: DataMeter.Usage,
    limitMb: Int,
    onLimit: (Int) -> Unit,
    saver: Boolean,
    onSaver: (Boolean) -> Unit,
    installed: Boolean,
    alive: Boolean,
    onRestart: () -> Unit,
) {
    val ctx = LocalContext.current
    // Set on any toggle of the switch and cleared only by RESTART NOW, so toggling twice still
    // shows the restart prompt.
    var saverChanged by remember { mutableStateOf(false) }
    // Level and fraction take only mobile usage, the limit and the day's bonus; Wi‑Fi usage never
    // affects the budget.
    val level = DataLogic.level(usage.mobile, limitMb, usage.bonusMb)
    val fraction = DataLogic.fraction(usage.mobile, limitMb, usage.bonusMb)
    Panel {
        PanelTitle("DATA USE")

        // What's happening right now.
        val now = when {
            // Offline is checked first, so a disconnected network reads as "No connection"
            // whatever its metered flag.
            !net.online -> "No connection"
            net.metered -> "On mobile data (counts against your plan)"
            else -> "On Wi‑Fi (doesn't use your plan)"
        }
        Text(
            now,
            color = when {
                !net.online -> VP.muted
                net.metered -> VP.red
                else -> VP.grassDark
            },
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            t(
                "Today: {mobile} on mobile data · {wifi} on Wi‑Fi",
                "mobile" to DataLogic.format(usage.mobile),
                "wifi" to DataLogic.format(usage.wifi),
            ),
            color = VP.ink, fontSize = 14.sp,
        )

        // The daily budget.
        if (fraction != null) {
            // The bar appears only when fraction is non-null. WARN is drawn gold, OVER red, and
            // any other level green.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth(),
                color = when (level) {
                    DataLogic.Level.WARN -> VP.gold
                    DataLogic.Level.OVER -> VP.red
                    else -> VP.grass
                },
                trackColor = VP.outline,
            )
            // With bonusMb 0 the text is just "{used} of {limit}"; with a positive bonus the
            // "added today" suffix is appended. The text turns red only at OVER.
            Text(
                t("{used} of {limit}", "used" to DataLogic.format(usage.mobile),
                    "limit" to t(DataLogic.limitLabel(limitMb))) +
                    if (usage.bonusMb > 0) t(" + {mb} MB added today", "mb" to usage.bonusMb) else "",
                color = if (level == DataLogic.Level.OVER) VP.red else VP.muted,
                fontSize = 12.sp,
            )
        }

        // The limit.
        Text("Mobile data limit per day", color = VP.muted, fontSize = 12.sp)
        LimitChips(limitMb = limitMb, onLimit = onLimit)
        // -1 and 0 are special values with fixed texts (Wi‑Fi only and no limit); any other value
        // is shown through limitLabel.
        val hint = when (limitMb) {
            -1 -> "Hosting and big downloads only work on Wi‑Fi, so nothing uses your plan."
            0 -> "No limit: hosting can use as much mobile data as your players do."
            else -> t(
                "Sharing your server stops for the day at {limit} of mobile data. Downloads count too.",
                "limit" to t(DataLogic.limitLabel(limitMb)),
            )
        }
        Text(hint, color = VP.muted, fontSize = 12.sp)

        // The bonus button appears only at OVER and calls DataMeter.addBonus directly. It goes
        // away only once a new usage with a larger bonusMb moves level off OVER.
        if (level == DataLogic.Level.OVER) {
            val bonusLabel = t("ADD {mb} MB FOR TODAY", "mb" to DataLogic.BONUS_MB)
            VpButton(bonusLabel, VP.gold, Modifier.fillMaxWidth()) { DataMeter.addBonus() }
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp))

        // Data saver toggle; a running server picks it up after a restart.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Data saver", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "A smaller world around each player and fewer far-away updates, so every player uses much less data. Turn it off to get your performance level's distances back.",
                    color = VP.muted, fontSize = 12.sp,
                )
            }
            // onSaver is called before the flag is set; the switch position comes from the saver
            // parameter, so it moves only when the caller passes the new value back.
            Switch(checked = saver, onCheckedChange = { onSaver(it); saverChanged = true })
        }
        if (saverChanged) {
            // A live server gets a restart button that calls onRestart and then clears the prompt;
            // otherwise the text depends on whether the server is installed.
            if (alive) {
                Text("Restart the server to use it.", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                VpButton("RESTART NOW", VP.gold, Modifier.fillMaxWidth()) {
                    onRestart(); saverChanged = false
                }
            } else {
                Text(
                    if (installed) "Applies the next time you start the server."
                    else "Applies when the server is installed.",
                    color = VP.muted, fontSize = 13.sp,
                )
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp))

        // What hosting costs.
        Text("Best on Wi‑Fi", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            t(
                "On Wi‑Fi hosting doesn't touch your plan. On mobile data every player's game " +
                    "goes through this phone: {amount}.",
                "amount" to DataLogic.perPlayerText(),
            ),
            color = VP.muted, fontSize = 12.sp,
        )
        Text(
            "On a 1 GB/day plan, that's a few players for a few hours.",
            color = VP.muted, fontSize = 12.sp,
        )
        // The settings shortcut is offered only while metered.
        if (net.metered) {
            VpButton("OPEN WI‑FI SETTINGS", VP.card, Modifier.fillMaxWidth()) { openWifiSettings(ctx) }
        }

        // Where the numbers come from.
        Text(
            "These numbers are TalreDor's own estimate. Android's Settings → Network & " +
                "internet → App data usage shows the exact figure.",
            color = VP.muted, fontSize = 11.sp,
        )
    }
}

/** Chip picker for the daily limit, three chips to a row. */
@Composable
private fun LimitChips(limitMb: Int, onLimit: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Limits are laid out three to a row. Each chip has weight 1f, so a shorter last row
        // splits its width among fewer, wider chips.
        DataLogic.LIMITS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { mb ->
                    val selected = mb == limitMb
                    // A chip is selected by equality with limitMb, so a limit not in LIMITS
                    // highlights no chip. Clicking the selected chip still calls onLimit.
                    Box(
                        Modifier
                            .weight(1f)
                            .border(2.dp, VP.ink)
                            .background(if (selected) VP.gold else VP.card)
                            .clickable { onLimit(mb) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Labels stay on one line and are clipped rather than
                        // pushing the row wider.
                        Text(
                            DataLogic.limitLabel(mb), color = VP.ink, fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Black else FontWeight.Normal,
                            softWrap = false, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
