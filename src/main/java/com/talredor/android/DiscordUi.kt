/*
 * Renders the Discord sign-in and join prompts from one AccountState snapshot, passing each button
 * press back to its caller's callbacks without handling it here. The gate screen and the home
 * banner share one button row, which picks its buttons from the sign-in and gate state. The banner
 * keeps one piece of local state, a dismissed flag, and decides for itself whether to draw
 * anything. The account panel shows the linked name, rank and link error, with one button chosen
 * by sign-in state.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Discord join-gate UI: the sign-in row, the home banner, and a blocking gate screen.

private fun whyText(reason: String): String = when (reason) {
    "not_in_server" -> t("You're not in the TalreDor Discord server yet.")
    "session_rejected", "recheck" -> t("Please sign in with Discord again.")
    "screening" -> t("Finish the server's rules screening, then check again.")
    else -> ""
}

/**
 * Branch order matters: signingIn is tested first, so while a sign-in is pending only Cancel
 * shows, even if gate.mustSignIn is also true; otherwise it shows either the single sign-in button
 * or the join and re-check pair.
 */
@Composable
private fun DiscordActions(
    acct: AccountState,
    onSignIn: () -> Unit,
    onCancel: () -> Unit,
    onInvite: () -> Unit,
    onRecheck: () -> Unit,
) {
    if (acct.signingIn) {
        // Browser opened; waiting for sign-in to finish there. Cancel if it never comes back.
        Text("Finish signing in in your browser…", color = VP.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        VpButton("Cancel", VP.card, Modifier.fillMaxWidth(), onClick = onCancel)
    } else if (acct.gate.mustSignIn) {
        VpButton("Continue with Discord", VP.diamond, Modifier.fillMaxWidth(), onClick = onSignIn)
    } else {
        VpButton("Join the Discord server", VP.diamond, Modifier.fillMaxWidth(), onClick = onInvite)
        VpButton("Check again", VP.card, Modifier.fillMaxWidth(), onClick = onRecheck)
    }
}

/** The full-screen block asking the user to join the Discord server. */
@Composable
fun DiscordGateScreen(
    acct: AccountState,
    onSignIn: () -> Unit,
    onCancel: () -> Unit,
    onInvite: () -> Unit,
    onRecheck: () -> Unit,
) {
    // The background is applied before systemBarsPadding so the paper colour runs under the system
    // bars. The 24dp padding comes after verticalScroll, so it sits inside the scrolled content.
    // spacedBy with CenterVertically centres the items when they are shorter than the screen.
    Column(
        Modifier.fillMaxSize().background(VP.paper).systemBarsPadding().verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        // FilterQuality.None samples the logo without smoothing, so its pixels stay hard-edged at
        // 72dp. A null contentDescription marks it as decorative for accessibility services.
        Image(
            bitmap = ImageBitmap.imageResource(id = R.drawable.vp_logo),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            filterQuality = FilterQuality.None,
        )
        Text("TALREDOR", fontSize = 28.sp, fontWeight = FontWeight.Black, color = VP.ink)
        Text(
            "Join the TalreDor Discord to continue",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = VP.ink,
            textAlign = TextAlign.Center,
        )
        Text(
            "Everyone who uses TalreDor joins our Discord server. It's where we share updates, giveaways and help.",
            fontSize = 15.sp,
            color = VP.muted,
            textAlign = TextAlign.Center,
        )
        // whyText returns an empty string for any reason code it does not map, and then no reason
        // line is shown. For example, "recheck" and "session_rejected" both give the sign-in-again
        // message.
        val why = whyText(acct.gate.reason)
        if (why.isNotEmpty()) Text(why, fontSize = 14.sp, color = VP.ink, textAlign = TextAlign.Center)
        if (acct.signInFailed) {
            Text("Sign-in didn't finish. Try again.", fontSize = 14.sp, color = VP.red, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(6.dp))
        DiscordActions(acct, onSignIn, onCancel, onInvite, onRecheck)
    }
}

/** Home-screen warning banner. Dismissible only during the grace window. */
@Composable
fun DiscordBanner(
    acct: AccountState,
    onSignIn: () -> Unit,
    onCancel: () -> Unit,
    onInvite: () -> Unit,
    onRecheck: () -> Unit,
) {
    // remember keeps this flag only while DiscordBanner stays in composition, so the banner can
    // return after the composable leaves and comes back or the activity is recreated.
    var dismissed by remember { mutableStateOf(false) }
    // Once "Later" sets dismissed, grace becomes false, but the banner can still show through
    // blocked.
    val grace = acct.gate.banner == GateLogic.Banner.GRACE && !dismissed
    val blocked = !acct.gate.allowed && !acct.reachable
    // Draws nothing unless it is in an undismissed grace window, or the gate disallows the account
    // while reachable is false.
    if (!grace && !blocked) return

    val days = acct.gate.graceDaysLeft
    Panel {
        // This tests the banner kind, not grace, so a dismissed grace banner that shows through
        // blocked still counts down. For example, with days = 3 it reads "within 3 days".
        val lead = if (acct.gate.banner == GateLogic.Banner.GRACE && days != null)
            t("Join the TalreDor Discord within {n} days to keep hosting.", "n" to days)
        else
            t("Join the TalreDor Discord to host your server publicly.")
        Text(lead, fontWeight = FontWeight.Bold)
        if (acct.signInFailed) Text("Sign-in didn't finish. Try again.", fontSize = 13.sp, color = VP.red)
        DiscordActions(acct, onSignIn, onCancel, onInvite, onRecheck)
        // "Later" appears only in the undismissed grace case, so a banner shown only through
        // blocked cannot be dismissed.
        if (grace) TextButton(onClick = { dismissed = true }, content = { Text(t("Later"), color = VP.muted) })
    }
}

/** The "Discord account" block: sign in / sign out, your linked name + rank. */
@Composable
fun DiscordPanel(
    acct: AccountState,
    onSignIn: () -> Unit,
    onCancel: () -> Unit,
    onSignOut: () -> Unit,
) {
    Panel {
        PanelTitle("DISCORD ACCOUNT")
        // The name line needs both signedIn and a non-null discordName; anything else shows the
        // not-signed-in text.
        Text(
            if (acct.signedIn && acct.discordName != null) t("Signed in as {name}", "name" to acct.discordName)
            else t("Not signed in with Discord."),
            fontWeight = FontWeight.Bold,
        )
        // The rank line also needs a rank; AccountLogic.rankText builds its text from the rank and
        // planName.
        if (acct.signedIn && acct.discordName != null && acct.rank != null) {
            Text(
                t("Your rank: {rank}", "rank" to AccountLogic.rankText(acct.rank, acct.planName)),
                fontSize = 14.sp, color = VP.muted,
            )
        }
        // A non-null linkError is shown as is, whatever the sign-in state.
        acct.linkError?.let { Text(it, fontSize = 12.sp, color = VP.muted) }

        // signedIn is checked before signingIn, so a signed-in account always gets Sign out.
        if (acct.signedIn) {
            VpButton("Sign out", VP.card, Modifier.fillMaxWidth(), onClick = onSignOut)
        } else if (acct.signingIn) {
            VpButton("Cancel", VP.card, Modifier.fillMaxWidth(), onClick = onCancel)
        } else {
            VpButton("Continue with Discord", VP.diamond, Modifier.fillMaxWidth(), onClick = onSignIn)
        }
    }
}
