/*
 * Renders a Compose panel with two views, chosen by whether the tunnel is on. When it is off, the
 * panel shows a gated button for going public and warnings from the host check. When it is on, it
 * shows the public Java address, optional Bedrock details, invite copy and share, a custom-name
 * claim form, data usage and an address self-test. The caller owns every State holder; the panel
 * reads tunnel, network, account and usage state and writes only UI flags and inputs. Actions
 * leave through makePublic, TunnelService.send, DataMeter.addBonus, copy, share and testAddress on
 * the given scope.
 */
package com.talredor.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Content of the "PUBLIC ADDRESS" panel: going public, the shareable address,
// the custom name and the address self-test.
class PublicAddressPanel(
    private val hostCheck: DataLogic.HostCheck,
    private val netState: State<DataMeter.Net>,
    private val acctState: State<AccountState>,
    private val context: Context,
    private val tunnelState: State<TunnelState>,
    private val scope: CoroutineScope,
    private val aliveState: MutableState<Boolean>,
    private val saverState: MutableState<Boolean>,
    private val saverWithPublicState: MutableState<Boolean>,
    private val publicAskState: MutableState<Boolean>,
    private val bedrockState: MutableState<Boolean>,
    private val limitMbState: MutableIntState,
    private val versionState: MutableState<String>,
    private val inviteCopiedState: MutableState<Boolean>,
    private val editingNameState: MutableState<Boolean>,
    private val nameInputState: MutableState<String>,
    private val claimingState: MutableState<Boolean>,
    private val usageState: State<DataMeter.Usage>,
    private val testingState: MutableState<Boolean>,
    private val testResultState: MutableState<Pair<String, Boolean>?>,
    private val identityOpenState: MutableState<Boolean>,
) {

    /**
     * As a ColumnScope extension it must be called inside a Column, and every child it emits
     * stacks in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        with(this@PublicAddressPanel) {
        PanelTitle("PUBLIC ADDRESS")
        // This is the one split for the whole panel: the off branch offers going public, and the
        // on branch shows the live address and its tools.
        if (!tunnelState.value.on) {
            Text("Friends anywhere can join, even on Jio/Airtel or mobile data. No port forwarding.", color = VP.muted, fontSize = 14.sp)
            // All three conditions must hold. For example, a running server with
            // HostCheck.WIFI_ONLY still leaves MAKE PUBLIC disabled.
            val canPublic = aliveState.value &&
                hostCheck == DataLogic.HostCheck.OK &&
                acctState.value.gate.allowed
            // On a metered network it stores the negation of saverState in saverWithPublicState
            // and raises publicAskState instead of calling makePublic. So with saver already on,
            // the stored value becomes false.
            VpButton("MAKE PUBLIC", VP.diamond, Modifier.fillMaxWidth(), enabled = canPublic) {
                // On a metered network ask first instead of going public right away.
                if (netState.value.metered) { saverWithPublicState.value = !saverState.value; publicAskState.value = true }
                else makePublic(context, acctState, bedrockState)
            }
            // This hint and the host-check messages below can show together with the disabled
            // button.
            if (!aliveState.value) Text("Start the server first.", color = VP.muted, fontSize = 12.sp)
            when (hostCheck) {
                DataLogic.HostCheck.WIFI_ONLY ->
                    Text("You're on mobile data and TalreDor is set to Wi‑Fi only. Connect to Wi‑Fi, or change the limit under Data use below.",
                        color = VP.red, fontSize = 13.sp)
                DataLogic.HostCheck.OVER_LIMIT -> {
                    // The limit label is passed through t itself before it fills the {limit}
                    // placeholder.
                    Text(t("Today's mobile data limit ({limit}) is used up. Connect to Wi‑Fi to share your server, or add more for today.", "limit" to t(DataLogic.limitLabel(limitMbState.intValue))), color = VP.red, fontSize = 13.sp)
                    VpButton(t("ADD {mb} MB FOR TODAY", "mb" to DataLogic.BONUS_MB), VP.gold, Modifier.fillMaxWidth()) {
                        // This button appears only in the OVER_LIMIT case; its label shows
                        // DataLogic.BONUS_MB.
                        DataMeter.addBonus()
                    }
                }
                DataLogic.HostCheck.OK ->
                    if (netState.value.metered) Text("You're on mobile data: Wi‑Fi is better for hosting.", color = VP.muted, fontSize = 12.sp)
            }
        } else {
            // Falls back to the default relay host while the tunnel has reported none, so the
            // Bedrock line and the self-test always get a host.
            val host = if (tunnelState.value.host.isEmpty()) "play.relayhost.example" else tunnelState.value.host
            // Stays empty until the tunnel reports a positive port. Host "a.example" with port
            // 25565 gives "a.example:25565", and port 0 gives "".
            val port = if (tunnelState.value.port > 0) "$host:${tunnelState.value.port}" else ""
            // Prefers the tunnel's own address. It uses host:port only when that address is empty,
            // so it is empty while neither exists yet.
            val fallback = if (tunnelState.value.address.isEmpty()) port else tunnelState.value.address
            // With a port it reads "Public", plus the relay ping when pingMs is above 0. Without a
            // port it shows the tunnel's status text, or "Connecting…" if that text is empty.
            val status = if (tunnelState.value.port > 0) t("Public") + (if (tunnelState.value.pingMs > 0) t(" · {ms} ms to relay", "ms" to tunnelState.value.pingMs) else "")
                else tunnelState.value.status.ifEmpty { "Connecting…" }
            Text(status, color = if (tunnelState.value.port > 0) VP.grassDark else VP.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The progress bar runs only while there is no port and no error, so a failed
            // connection stops the animation.
            if (tunnelState.value.port == 0 && tunnelState.value.error.isEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = VP.diamond, trackColor = TrackColor)
            }
            // All address, invite and naming controls stay hidden until there is an address to
            // show.
            if (fallback.isNotEmpty()) {
                Text("JAVA", color = VP.muted, fontSize = 11.sp)
                Text(fallback, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                // A claimed name gives the Bedrock host as its subdomain; otherwise it reuses the
                // plain relay host.
                val bedrockHost = if (tunnelState.value.name.isNotEmpty())
                    "${tunnelState.value.name}.relayhost.example" else host
                // The invite text feeds SHARE and the copy-invite button.
                val shareText = Invite.build(
                    fallback, versionState.value,
                    alsoWorks = port,
                    bedrockHost = if (bedrockState.value) bedrockHost else null,
                    bedrockPort = if (bedrockState.value) tunnelState.value.port else 0,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // COPY puts just the address on the clipboard, while the text button below
                    // copies the whole invite.
                    VpButton("COPY", VP.gold, Modifier.weight(1f)) { copy(context, fallback) }
                    VpButton("SHARE", VP.card, Modifier.weight(1f)) { share(context, shareText) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton({
                        copy(context, shareText)
                        // This panel never resets the flag, so the confirmation stays once shown.
                        inviteCopiedState.value = true
                    }) { Text("Or copy the whole invite") }
                }
                if (inviteCopiedState.value) Text("Copied. Paste it into WhatsApp or Discord.", color = VP.grassDark, fontSize = 12.sp)
                // Shown only when the tunnel gave its own address, so the host:port form is
                // offered as a second route rather than repeating the headline.
                if (tunnelState.value.address.isNotEmpty() && port.isNotEmpty()) {
                    Text(t("Also works: {address}", "address" to port), color = VP.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }

                if (bedrockState.value) {
                    Text("BEDROCK", color = VP.muted, fontSize = 11.sp)
                    // Bedrock shares the tunnel's single port with Java.
                    Text(t("Server {host} · Port {port}", "host" to bedrockHost, "port" to tunnelState.value.port), fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                }

                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                // Custom address: shown when one is claimed, otherwise the claim form.
                if (tunnelState.value.name.isNotEmpty() && !editingNameState.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Your custom address", color = VP.muted, fontSize = 11.sp)
                            Text("${tunnelState.value.name}.relayhost.example", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        // Prefills the input with the current name and clears any earlier error
                        // before switching to edit mode.
                        TextButton({ nameInputState.value = tunnelState.value.name; editingNameState.value = true; TunnelService.clearNameError() }) { Text("CHANGE") }
                        // Only sends the request and empties the input; the displayed name changes
                        // when tunnelState does.
                        TextButton({ TunnelService.send(context, "release"); nameInputState.value = "" }) { Text("RELEASE") }
                    }
                } else {
                    Text(if (tunnelState.value.name.isEmpty()) "Get a custom address" else "Change your address", color = VP.muted, fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only a-z, 0-9 and dashes, at most 20 characters.
                        OutlinedTextField(nameInputState.value, { nameInputState.value = it.lowercase().filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '-' }.take(20) }, singleLine = true, isError = tunnelState.value.nameError.isNotEmpty(), suffix = { Text(".relayhost.example", color = VP.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }, modifier = Modifier.weight(1f))
                        // Requires at least 3 characters, and the input filter caps it at 20.
                        // Claiming stays disabled while a claim is in flight.
                        VpButton(if (claimingState.value) "…" else "CLAIM", VP.grass, Modifier.padding(top = 4.dp), enabled = nameInputState.value.length >= 3 && !claimingState.value) {
                            // Submitting the unchanged name just leaves edit mode with no request.
                            // Otherwise it marks claiming, clears the old error and sends "claim"
                            // with the name extra; claimingState is not cleared here.
                            if (nameInputState.value == tunnelState.value.name) editingNameState.value = false
                            else { claimingState.value = true; TunnelService.clearNameError(); TunnelService.send(context, "claim") { putExtra("name", nameInputState.value) } }
                        }
                    }
                    // A server-side name error takes the place of the help text.
                    if (tunnelState.value.nameError.isNotEmpty()) Text(tunnelState.value.nameError, color = VP.red, fontSize = 13.sp)
                    else Text("A custom name (friends join without a port number) is a supporter perk. 3–20 letters, numbers or dashes.", color = VP.muted, fontSize = 12.sp)
                    // CANCEL appears only when editing an existing name, and it restores the input
                    // to that name.
                    if (editingNameState.value && tunnelState.value.name.isNotEmpty()) {
                        TextButton({ editingNameState.value = false; nameInputState.value = tunnelState.value.name; TunnelService.clearNameError() }) { Text("CANCEL") }
                    }
                }
            }
            // Notice and error come from the tunnel and can both show at once.
            if (tunnelState.value.notice.isNotEmpty()) Text(tunnelState.value.notice, color = VP.muted, fontSize = 12.sp)
            if (tunnelState.value.error.isNotEmpty()) Text(tunnelState.value.error, color = VP.red, fontSize = 13.sp)
            // Session usage always shows; today's mobile total is added only on a metered network.
            val meter = usageState.value
            Text(
                t("Data this session: {used}", "used" to DataLogic.format(meter.session)) +
                (if (netState.value.metered) t(" · on mobile data, {mobile} today", "mobile" to DataLogic.format(meter.mobile)) else t(" · on Wi‑Fi")),
                color = VP.muted, fontSize = 12.sp,
            )

            // Self-test of the public address.
            val testing = testingState.value
            val result = testResultState.value
            // The test row treats the tunnel as hosting only once a port exists.
            val isHosting = tunnelState.value.port > 0
            // The lambda uses host as resolved above, which may be the default relay host,
            // together with the current port.
            AddressTestRow(testing, result, isHosting) { testAddress(scope, testingState, testResultState, host, tunnelState.value.port) }
            // Only sends "stop"; the panel returns to the off view when tunnelState reports it.
            VpButton("STOP PUBLIC", VP.card, Modifier.fillMaxWidth()) { TunnelService.send(context, "stop") }
        }
        // Sits outside the if/else, so it shows in both the off and on views.
        TextButton({ identityOpenState.value = true }) { Text("Who you are & prices") }
        }
    }
}
