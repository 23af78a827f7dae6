/*
 * Builds Compose pieces for the home screen and the players tab: a phone-check card, a fix banner,
 * a three-step progress row, an address test button, the bottom navigation bar with canvas-drawn
 * icons, and the players screen. These composables hold only small local `remember` state, such as
 * a fold flag, a typed name, a Bedrock flag and a pending ban. Everything else arrives as
 * parameters. User actions leave through the caller's callbacks. Kick, ban, add and remove
 * commands come from the Players and Whitelist helpers and are sent only when the helper returns
 * non-null. Colours come from VP, and most visible strings go through t() with named placeholders.
 */
package com.talredor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bottom-nav tab ids. */
val TABS = listOf("home", "players", "browse", "files", "more")

/** Colour for a phone-check level; also used for the small item dots. */
fun levelColor(l: PhoneCheck.Level): Color = when (l) {
    // There is no else branch, so this expression-form when must cover every Level value; a new
    // level needs its colour added here.
    PhoneCheck.Level.GOOD -> VP.grass
    PhoneCheck.Level.OK -> VP.diamond
    PhoneCheck.Level.WARN -> VP.gold
    PhoneCheck.Level.BAD -> VP.red
}

/**
 * The initial fold state is computed only on first composition, because remember has no key. If a
 * later report turns BAD, the card keeps whatever open state it already had.
 */
@Composable
fun PhoneCheckCard(report: PhoneCheck.Report) {
    // Folded by default (just the verdict line), but open when the verdict is bad.
    var open by remember { mutableStateOf(report.verdict == PhoneCheck.Level.BAD) }
    Panel {
        PanelTitle("YOUR PHONE") {
            // The button flips the local flag and names the action it will take, not the current
            // state.
            TextButton(onClick = { open = !open }) { Text(if (open) "HIDE" else "DETAILS") }
        }
        Text(report.summary, color = levelColor(report.verdict), fontSize = 14.sp,
            fontWeight = FontWeight.Bold)
        if (open) {
            // Each item becomes one row: a coloured dot, then a column with the title over the
            // muted detail.
            for (it in report.items) Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The row aligns to Top, so the 5dp top padding lowers the dot beside the title
                // line. A 999dp corner radius exceeds half of 10dp, so the clip makes a circle.
                Box(modifier = Modifier.padding(top = 5.dp).size(10.dp)
                    .clip(RoundedCornerShape(999.dp)).background(levelColor(it.level)))
                // The weight gives the text column all remaining width, so long details wrap
                // instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(it.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(it.detail, fontSize = 13.sp, color = VP.muted)
                }
            }
        }
    }
}

/**
 * The banner does not hide itself; both buttons only call the caller's lambdas, so dismissing
 * depends on the caller dropping the fix.
 */
@Composable
fun FixCard(fix: Fixes.Fix, onFix: () -> Unit, onDismiss: () -> Unit) {
    Banner(accent = VP.gold) {
        Text("Something went wrong", color = VP.onGold, fontSize = 15.sp,
            fontWeight = FontWeight.Black)
        Text(fix.message, color = VP.onGold, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Colours are inverted against the gold banner, with an onGold fill and gold text. The
            // 44dp minimum height keeps the tap target tall even with small text.
            Button(onFix, colors = ButtonDefaults.buttonColors(containerColor = VP.onGold,
                    contentColor = VP.gold),
                shape = RoundedCornerShape(VP.radiusSm), modifier = Modifier.heightIn(min = 44.dp)
            ) { Text(fix.button, fontWeight = FontWeight.Black, fontSize = 13.sp) }
            TextButton(onDismiss) { Text("Dismiss", color = VP.onGold) }
        }
    }
}

/**
 * `step` is the index of the current step, and every earlier index counts as done. With step = 1,
 * Install shows a check on green, Start is gold and bold, and Share shows "3" muted. With step ≥ 3
 * all three are done; with a negative step, none is done or current.
 */
@Composable
fun PlaySteps(step: Int) {
    val labels = listOf(t("Install"), t("Start"), t("Share"))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        labels.forEachIndexed { i, label ->
            val done = step > i
            val current = step == i
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(modifier = Modifier.size(22.dp).clip(RoundedCornerShape(999.dp))
                        .background(when { done -> VP.grass; current -> VP.gold; else -> VP.paper2 })
                        .border(1.dp, VP.line, RoundedCornerShape(999.dp)),
                    contentAlignment = Alignment.Center) {
                    // Done steps show a check and others show their 1-based number. Done and
                    // current circles both use the same dark text colour.
                    Text(if (done) "✓" else (i + 1).toString(), fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        color = if (done) Color(0xFF07140B) else if (current) Color(0xFF07140B) else VP.muted)
                }
                Text(label, fontSize = 12.sp,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    color = if (done || current) VP.ink else VP.muted)
            }
            // A divider is drawn only between steps, so the three labels get two dividers. Their
            // equal weights split the leftover width between them.
            if (i != labels.lastIndex) {
                HorizontalDivider(modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = VP.line)
            }
        }
    }
}

/**
 * `result` is a message with a success flag, and null shows no message. The button is disabled
 * while running, so it cannot start a second test from here.
 */
@Composable
fun AddressTestRow(running: Boolean, result: Pair<String, Boolean>?,
                   enabled: Boolean, onTest: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        VpButton(
            label = if (running) "TESTING…" else "TEST MY ADDRESS",
            container = VP.card,
            enabled = enabled && !running,
            onClick = onTest,
            modifier = Modifier.fillMaxWidth(),
        )
        if (running) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(),
            color = VP.diamond, trackColor = VP.paper2)
        if (result != null) {
            // Success is shown bold in dark green; failure is shown in normal-weight red.
            val (msg, ok) = result
            Text(msg, fontSize = 13.sp,
                color = if (ok) VP.grassDark else VP.red,
                fontWeight = if (ok) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

/* Phone navigation: a bottom bar with custom-drawn icons. */

@Composable
fun VpNavBar(current: String, pluginsLabel: String, onPick: (String) -> Unit) {
    // Builds one item per TABS entry and compares `current` by string id. Any id other than the
    // first four is labelled "More". `onPick` receives the tab id, not the label.
    NavigationBar(
        containerColor = VP.card,
        contentColor = VP.ink,
        tonalElevation = 0.dp,
    ) {
        TABS.forEach { id ->
            val label = when (id) {
                "home" -> "Home"
                "players" -> "Players"
                "browse" -> pluginsLabel
                "files" -> "Files"
                else -> "More"
            }
            NavigationBarItem(
                selected = current == id,
                onClick = { onPick(id) },
                icon = { NavIcon(id, if (current == id) VP.ink else VP.muted) },
                label = { Text(label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedTextColor = VP.ink,
                    indicatorColor = VP.paper2,
                    unselectedTextColor = VP.muted,
                ),
            )
        }
    }
}

/** Custom-drawn nav glyphs. */
@Composable
private fun NavIcon(id: String, tint: Color) {
    // Every coordinate is a fraction of the width `w`, used for both x and y on the square 24dp
    // canvas. The stroke is 9% of the width, about 2.2dp at 24dp.
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round)
        when (id) {
            "home" -> {
                // The roof is one open polyline up to the apex at (0.5, 0.14). The second moveTo
                // starts a separate U of left wall, floor and right wall, so the walls do not join
                // the roof.
                val p = Path().apply {
                    moveTo(w * 0.12f, w * 0.48f); lineTo(w * 0.50f, w * 0.14f)
                    lineTo(w * 0.88f, w * 0.48f)
                    moveTo(w * 0.22f, w * 0.42f); lineTo(w * 0.22f, w * 0.84f)
                    lineTo(w * 0.78f, w * 0.84f); lineTo(w * 0.78f, w * 0.42f)
                }
                drawPath(p, tint, style = stroke)
            }
            "players" -> {
                // The head is a stroked circle of radius 0.15w, centred a little above the middle.
                drawCircle(tint, radius = w * 0.15f, center = Offset(w * 0.5f, w * 0.30f),
                    style = stroke)
                val body = Path().apply {
                    moveTo(w * 0.2f, w * 0.85f)
                    // Both control points sit at y 0.52, so the curve arches up from (0.2, 0.85)
                    // and back down to (0.8, 0.85) as shoulders.
                    cubicTo(w * 0.2f, w * 0.52f, w * 0.8f, w * 0.52f, w * 0.8f, w * 0.85f)
                }
                drawPath(body, tint, style = stroke)
            }
            "browse" -> {
                // drawLine takes a stroke width rather than a Stroke, so the shared width and
                // round cap are passed in separately to draw a plus sign.
                drawLine(tint, Offset(w * 0.5f, w * 0.15f), Offset(w * 0.5f, w * 0.85f),
                    strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, Offset(w * 0.15f, w * 0.5f), Offset(w * 0.85f, w * 0.5f),
                    strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
            "files" -> {
                val p = Path().apply {
                    moveTo(w * 0.12f, w * 0.78f); lineTo(w * 0.12f, w * 0.22f)
                    // These points trace a folder outline with a tab: the top edge drops from 0.22
                    // to 0.34 between x 0.40 and 0.48. close() draws the bottom edge back to the
                    // start.
                    lineTo(w * 0.40f, w * 0.22f); lineTo(w * 0.48f, w * 0.34f)
                    lineTo(w * 0.88f, w * 0.34f); lineTo(w * 0.88f, w * 0.78f); close()
                }
                drawPath(p, tint, style = stroke)
            }
            else -> { // more: three dots
                // No style is given, so the dots are filled. They are centred at x 0.22, 0.50 and
                // 0.78.
                for (i in 0..2) drawCircle(tint, radius = w * 0.07f,
                    center = Offset(w * (0.22f + 0.28f * i), w * 0.5f))
            }
        }
    }
}

/* Players tab: who is online, kick / ban, and the whitelist. */

@Composable
fun PlayersScreen(
    online: List<String>,
    shown: Int,
    max: Int,
    alive: Boolean,
    address: String,
    whitelist: List<String>,
    whitelistOn: Boolean,
    whitelistBedrockOk: Boolean,
    whitelistNote: Pair<String, Boolean>?,
    whitelistBusy: Boolean,
    onCommand: (String) -> Unit,
    onWhitelist: (String) -> Unit,
    onShare: () -> Unit,
) {
    // Holds the name waiting for ban confirmation. Whenever it is non-null, the dialog at the end
    // of this function is shown.
    var pendingBan by remember { mutableStateOf<String?>(null) }

    // The reported count wins when it is larger than the list of known names.
    val n = if (shown >= 0) maxOf(shown, online.size) else online.size

    // The typed name is cleared after ADD, but the Bedrock flag keeps its value between adds.
    var name by remember { mutableStateOf("") }
    var bedrock by remember { mutableStateOf(false) }

    // imePadding and scrolling keep the whitelist field reachable while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("PLAYERS", color = VP.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)

        Panel {
            // A negative `shown` is ignored in favour of the list size. With shown = 5, two known
            // names and max = 20, the title reads "ONLINE NOW: 5 / 20". A max of 0 or less drops
            // the " / max" part.
            PanelTitle(
                if (!alive) t("ONLINE NOW")
                else t("ONLINE NOW: {n}", "n" to n) + (if (max > 0) " / $max" else "")
            )
            // Branch order matters. A stopped server wins first, then a count with no names, then
            // an empty server, then the name list.
            if (!alive) Text("Start your server to see who is playing.",
                fontSize = 14.sp, color = VP.muted)
            else if (online.isEmpty() && n > 0) {
                // Players are counted, but none of their names are known.
                Text(t("{n} players are online, but their names are not known yet. Names appear as players join while this app is open.",
                    "n" to n), fontSize = 14.sp, color = VP.muted)
            } else if (online.isEmpty()) {
                Text("Nobody is online yet.", fontSize = 14.sp, color = VP.muted)
                // Sharing is offered only when there is an address to share.
                if (address.isNotEmpty()) {
                    VpButton("SHARE MY ADDRESS", container = VP.gold, onClick = onShare,
                        modifier = Modifier.fillMaxWidth())
                }
            } else {
                for (name in online) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.weight(1f), maxLines = 1)
                    // Kick is sent at once, with no confirmation. If Players.kick returns null,
                    // nothing is sent.
                    TextButton(onClick = { Players.kick(name)?.let(onCommand) }) { Text("Kick") }
                    TextButton(onClick = { pendingBan = name }) { Text("Ban") }
                }
                // Players counted beyond the known names.
                if (n > online.size) {
                    // Shows only the unnamed remainder: with n = 5 and two names listed, this
                    // reads "+ 3 more".
                    Text(t("+ {n} more online, names not known yet.", "n" to n - online.size),
                        fontSize = 13.sp, color = VP.muted)
                }
            }
        }

        Panel {
            // The ON/OFF text is only a label; switching is done by the buttons further down.
            PanelTitle("WHITELIST") { Text(if (whitelistOn) "ON" else "OFF", fontSize = 12.sp, color = VP.muted) }
            Text(
                "With the whitelist on, only players you add can join. Good for a server " +
                    "with just your friends. Add your own name too, or you will be locked out.",
                fontSize = 13.sp, color = VP.muted,
            )

            // Add a name: letters, digits, '_', '.' and '-' only, at most 32 characters.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { v ->
                        name = v.filter { it.isLetterOrDigit() || it == '_' || it == '.' || it == '-' }
                            .take(32)
                    },
                    label = { Text("Player name") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Clicking clears the field even when addCommand returns null and nothing is sent.
                // The button needs a name, a running server and no whitelist work in progress.
                VpButton("ADD", container = VP.grass,
                    modifier = Modifier.padding(top = 8.dp), enabled = name.isNotEmpty() && alive && !whitelistBusy,
                    onClick = { Whitelist.addCommand(name, bedrock)?.let(onWhitelist); name = "" })
            }
            // The Bedrock option is only offered when supported.
            if (whitelistBedrockOk) Row(verticalAlignment = Alignment.CenterVertically) {
                // While the row is hidden, the remembered flag keeps its last value and is still
                // passed to addCommand.
                Checkbox(bedrock, { bedrock = it })
                Text("Bedrock player (phone, console, Windows 10)",
                    fontSize = 13.sp, modifier = Modifier.weight(1f))
            }

            if (whitelistBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(),
                color = VP.diamond, trackColor = VP.paper2)
            // `first` is the message and `second` marks success, coloured green or red like the
            // address test.
            whitelistNote?.let {
                Text(it.first, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = if (it.second) VP.grassDark else VP.red)
            }

            // Whitelist on/off.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // These buttons send fixed command strings straight to onWhitelist, without a
                // Whitelist helper.
                VpButton("TURN ON", container = VP.card, modifier = Modifier.weight(1f),
                    enabled = alive && !whitelistBusy, onClick = { onWhitelist("whitelist on") })
                VpButton("TURN OFF", container = VP.card, modifier = Modifier.weight(1f),
                    enabled = alive && !whitelistBusy, onClick = { onWhitelist("whitelist off") })
            }

            if (whitelist.isEmpty()) Text("Nobody is on the whitelist yet.",
                fontSize = 13.sp, color = VP.muted)
            else {
                Text(t("ON THE WHITELIST: {n}", "n" to whitelist.size), fontSize = 11.sp,
                    color = VP.muted, fontWeight = FontWeight.SemiBold)
                for (player in whitelist) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(player, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.weight(1f), maxLines = 1)
                        // Each row builds its own remove command; a null result sends nothing.
                        TextButton(onClick = { Whitelist.removeCommand(player)?.let(onWhitelist) },
                            enabled = alive && !whitelistBusy) { Text("Remove") }
                    }
                }
            }
            Text("Needs a running server. To see everything it did, open Console under More.",
                fontSize = 12.sp, color = VP.muted)
        }

    }

    // The dialog is composed after the column, so it overlays the screen. Confirm sends the ban
    // command when Players.ban returns one and then clears the pending name. Cancel and outside
    // dismissal only clear it.
    pendingBan?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingBan = null },
            title = { Text("Ban this player?") },
            text = { Text(t("{name} will not be able to join again until you unban them in the Console (pardon {name}).",
                "name" to p), fontSize = 14.sp) },
            confirmButton = { TextButton(onClick = {
                Players.ban(p)?.let(onCommand); pendingBan = null }) {
                Text("Ban", color = VP.red) } },
            dismissButton = { TextButton(onClick = { pendingBan = null }) { Text("Cancel") } },
        )
    }
}
