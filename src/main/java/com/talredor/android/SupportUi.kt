/*
 * Compose UI for the tip flow and the support information. TipButtons is shared by SupportPanel,
 * which is embedded in another screen, and by SupportScreen, a full page. Each of the two keeps
 * its own message state, set from the string that a tip call passes back. SupportScreen draws at
 * once from SupportLogic.DEFAULTS and recomposes when SupportRepo.load finishes on the IO
 * dispatcher. Its hosting panel appears only when the loaded host list is non-empty.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws one gold button per entry in SupportLogic.PRESETS, each taking an equal share of the row
 * through weight(1f), then a full-width button that passes null in place of an amount. A tap calls
 * tipWithUpi and forwards its result to onTip only when that result is non-null, so a null leaves
 * the caller's message as it was.
 */
@Composable
private fun TipButtons(onTip: (String) -> Unit) {
    // The context is read here during composition because the click lambdas are not composable and
    // cannot read LocalContext themselves.
    val ctx = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        SupportLogic.PRESETS.forEach { n ->
            VpButton("₹$n", VP.gold, Modifier.weight(1f)) {
                tipWithUpi(ctx, n)?.let(onTip)
            }
        }
    }
    VpButton("TIP ANOTHER AMOUNT", VP.grass, Modifier.fillMaxWidth()) {
        tipWithUpi(ctx, null)?.let(onTip)
    }
}

/** The tip section embedded in the More screen. */
@Composable
fun SupportPanel(onMore: () -> Unit) {
    // An empty string means nothing to show, and the message Text is skipped until a tip call
    // returns a string. Because the state is remembered, it is lost when the panel leaves
    // composition.
    var msg by remember { mutableStateOf("") }
    Panel {
        PanelTitle("♥ SUPPORT TALREDOR")
        Text(
            "Free for everyone, no ads. If it helped, a small tip keeps the relay online. Tap an amount to pay with your UPI app.",
            color = VP.muted, fontSize = 13.sp,
        )
        TipButtons { msg = it }
        if (msg.isNotEmpty()) Text(msg, color = VP.ink, fontSize = 12.sp)
        // Link to the full Support page.
        TextButton(onClick = onMore) { Text("TIP, SPONSORS & RECOMMENDED HOSTING →") }
    }
}

/** The full Support page: tip jar, supporter perks, hosting partners. */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // This message is separate from SupportPanel's own message, so a tip made on one screen does
    // not show on the other.
    var msg by remember { mutableStateOf("") }
    // This flag is set on the first copy and nothing in this code clears it, so the label stays
    // "Copied" for as long as the screen remains composed.
    var copied by remember { mutableStateOf(false) }
    // Render instantly with the built-in defaults, then swap in the loaded info.
    val info by produceState(SupportLogic.DEFAULTS) {
        value = withContext(Dispatchers.IO) { SupportRepo.load(ctx) }
    }
    Column(
        Modifier.fillMaxSize().background(VP.paper).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("SUPPORT", color = VP.ink, fontSize = 30.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("BACK") }
        }

        // ── Tip jar ──────────────────────────────────────────────
        Panel {
            PanelTitle("♥ TIP JAR")
            Text(
                "TalreDor has no ads and no paid plan. The relay runs on a server I pay for myself. Any amount helps, even ₹20.",
                color = VP.muted, fontSize = 13.sp,
            )
            TipButtons { msg = it }
            if (msg.isNotEmpty()) Text(msg, color = VP.ink, fontSize = 12.sp)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("UPI ID", color = VP.muted, fontSize = 11.sp)
                    Text(SupportLogic.UPI_ID, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace)
                }
                // The copy is done before the flag is set, so the label changes only after
                // copyUpiId has returned.
                TextButton(onClick = {
                    copyUpiId(ctx); copied = true
                }) { Text(if (copied) "Copied" else "Copy") }
            }
            VpButton("TIP FROM OUTSIDE INDIA", VP.card, Modifier.fillMaxWidth()) {
                openLink(ctx, "https://sponsors.example/relayfund")
            }
        }

        // ── Supporter perks ──────────────────────────────────────
        Panel {
            PanelTitle("★ SUPPORTER PERKS")
            Text("Optional", color = VP.muted, fontSize = 11.sp)
            Text(info.supporter.intro, color = VP.ink, fontSize = 13.sp)
            // Each tier becomes a bordered card. Its price is shown as a minimum, so an inr of 100
            // renders as "₹100+", and each perk is listed below on its own bullet line.
            info.supporter.tiers.forEach { tier ->
                Column(
                    Modifier.fillMaxWidth().border(2.dp, VP.ink).background(VP.paper)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row {
                        Text(tier.name.uppercase(), fontSize = 15.sp, fontWeight = FontWeight.Black,
                            modifier = Modifier.weight(1f))
                        Text("₹${tier.inr}+", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    tier.perks.forEach { Text("• $it", color = VP.ink, fontSize = 13.sp) }
                }
            }
            Text(info.supporter.how, color = VP.ink, fontSize = 13.sp)
            Text(info.supporter.fine, color = VP.muted, fontSize = 11.sp)
            VpButton("MORE ON TIPJAR.EXAMPLE", VP.card, Modifier.fillMaxWidth()) {
                openLink(ctx, "https://tipjar.example/support#supporters")
            }
        }

        // ── VPS hosting partners ─────────────────────────────────
        if (info.hosts.items.isNotEmpty()) {
            Panel {
                PanelTitle("NEED IT ONLINE 24/7?")
                // The intro is optional, so an empty intro draws no blank Text.
                if (info.hosts.intro.isNotEmpty())
                    Text(info.hosts.intro, color = VP.ink, fontSize = 13.sp)
                info.hosts.items.forEach { h ->
                    Row(
                        Modifier.fillMaxWidth().border(2.dp, VP.ink).background(VP.paper)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(h.name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // The affiliate note and the blurb are drawn only when they apply, so
                            // a host card can be as short as its name.
                            if (h.affiliate) Text("affiliate link", color = VP.muted, fontSize = 10.sp)
                            if (h.blurb.isNotEmpty()) Text(h.blurb, color = VP.ink, fontSize = 12.sp)
                        }
                        // Each VISIT button opens the URL of its own host through openLink.
                        VpButton("VISIT", VP.gold) { openLink(ctx, h.url) }
                    }
                }
                Text(info.hosts.disclosure, color = VP.muted, fontSize = 11.sp)
            }
        }
        // Blank space at the end of the scroll column, so the last panel does not sit against the
        // bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}
