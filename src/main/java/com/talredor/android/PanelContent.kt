/*
 * Draws the server setup and control panel entirely from state owned by the caller. Flags such as
 * installed, alive, playing and dozing, together with the tunnel state, choose the guide step and
 * one of four button layouts. Button handlers write back into the shared MutableStates and prefs,
 * or send "stop" and "wake" commands to ServerService and TunnelService. Starting and restarting
 * are handed to play and restart, which receive the same state objects. Below the buttons, status,
 * RAM, heat, battery and battery-guide notices appear depending on the current state.
 */
package com.talredor.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** The setup/play panel column. */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.PanelContent(
    type: MutableState<String>,
    version: MutableState<String>,
    bedrock: MutableState<Boolean>,
    eula: MutableState<Boolean>,
    busy: MutableState<String>,
    error: MutableState<String>,
    playing: MutableState<Boolean>,
    ctx: Context,
    prefs: Prefs,
    totalMb: Int,
    installed: MutableState<Boolean>,
    st: JSONObject?,
    dozing: Boolean,
    alive: MutableState<Boolean>,
    status: MutableState<JSONObject?>,
    tunnel: State<TunnelState>,
    playStep: MutableState<String>,
    scope: CoroutineScope,
    log: MutableState<List<String>>,
    online: MutableState<List<String>>,
    fixHidden: MutableState<String>,
    testResult: MutableState<Pair<String, Boolean>?>,
    ram: MutableFloatState,
    hot: MutableState<Boolean>,
    battery: MutableState<Pair<Int, Boolean>>,
) {
    // The title and subtitle switch on installed, so they change as soon as setup finishes.
    PanelTitle(if (installed.value) "YOUR SERVER" else "SET UP YOUR SERVER")
    // The type is shown with its first letter capitalised, for example "fabric" becomes "Fabric".
    // Before install, the download estimate depends on whether the type is fabric and whether
    // Bedrock is ticked.
    Text(if (installed.value)
        "${type.value.replaceFirstChar { it.uppercase() }} ${version.value} · Java 25"
    else t("Sets up {type} (Java 25 is already inside the app). It downloads about {mb} MB: use Wi‑Fi if you can.",
        "type" to type.value.replaceFirstChar { it.uppercase() },
        "mb" to DataLogic.installEstimateMb(type.value == "fabric", bedrock.value)), color = VP.muted, fontSize = 14.sp)

    // A non-empty busy string shows progress here and also disables several buttons further down.
    if (busy.value.isNotEmpty()) {
        LinearProgressIndicator(color = VP.grass, trackColor = TrackColor,
            modifier = Modifier.fillMaxWidth())
        Text(busy.value, fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = VP.ink)
    }
    if (error.value.isNotEmpty()) Text(error.value, color = VP.red, fontSize = 14.sp)

    // The EULA and Bedrock choices are offered only until the server is installed.
    if (!installed.value) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each change is stored in both the state and prefs, so the choice survives a restart
            // of the app. The box is locked while the server is alive.
            Checkbox(
                checked = eula.value,
                enabled = !alive.value, onCheckedChange = { eula.value = it; prefs.eula = it })
            Text("I agree to the Minecraft EULA", fontSize = 14.sp,
                modifier = Modifier.weight(1f))
            TextButton(onClick = {
                ctx.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://aka.ms/MinecraftEULA")))
            }) {
                Text(t("read"), color = VP.gold)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Also locked while busy. Ticking it raises the download estimate shown above.
            Checkbox(
                checked = bedrock.value,
                enabled = !alive.value && busy.value.isEmpty(),
                onCheckedChange = {
                    bedrock.value = it; prefs.bedrock = it
                })
            Text("Let Bedrock players join (phones, consoles)", fontSize = 14.sp,
                modifier = Modifier.weight(1f))
        }
    }

    // Which step of the play guide is highlighted
    val serverStatus = status.value
    // Dozing forces step 3. Otherwise the first failing check decides the step. For example,
    // installed and alive with a status but the tunnel off gives step 2.
    val step = if (dozing) 3 else when {
        !installed.value -> 0
        !alive.value || serverStatus == null -> 1
        !tunnel.value.on -> 2
        else -> 3
    }
    PlaySteps(step)

    when {
        // Playing is checked before dozing, so an in-progress start hides every other layout. STOP
        // here only clears the flag and sends no service command.
        playing.value -> {
            VpButton(if (!installed.value) "INSTALLING…"
            else if (alive.value && serverStatus != null) "GOING PUBLIC…" else "STARTING…",
                container = VP.gold, modifier = Modifier.fillMaxWidth(), enabled = false) {}
            TextButton(onClick = { playing.value = false }) {
                Text(t("STOP"), color = VP.red)
            }
        }

        dozing -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // This is enabled only while fully ASLEEP and not busy. During WAKING the label
            // changes and the button stays disabled.
            VpButton(if (tunnel.value.sleep == SleepPhase.WAKING) "WAKING UP…" else "WAKE NOW",
                container = VP.grass, modifier = Modifier.weight(1f),
                enabled = tunnel.value.sleep == SleepPhase.ASLEEP &&
                    busy.value.isEmpty()) {
                TunnelService.send(ctx, "wake")
            }
            VpButton("STOP SHARING", container = VP.red, modifier = Modifier.weight(1f)) {
                // The server is stopped only if it is alive, while the tunnel is always told to
                // stop.
                if (alive.value) ServerService.send(ctx, "stop")
                TunnelService.send(ctx, "stop")
            }
        }

        !alive.value -> {
            VpButton(if (installed.value) "PLAY" else "SET UP & PLAY",
                container = VP.grass, modifier = Modifier.fillMaxWidth(),
                enabled = eula.value && busy.value.isEmpty()) {
                // play receives the error, step and playing states so it can report progress back
                // into this panel.
                play(error, playStep, playing)
            }
            when {
                // When the server is not installed and the EULA is ticked, no hint is shown.
                !installed.value && !eula.value -> {
                    Text("Tick the EULA above to continue.",
                        color = VP.muted, fontSize = 12.sp)
                }

                installed.value -> {
                    Text(
                        "Starts the server and puts it online for your friends.",
                        color = VP.muted, fontSize = 12.sp)
                }

                else -> {}
            }
        }

        else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Clearing playing first stops a stale "STARTING…" layout from returning before alive
            // drops.
            VpButton("STOP", container = VP.red, modifier = Modifier.weight(1f),
                enabled = busy.value.isEmpty()) {
                playing.value = false
                ServerService.send(ctx, "stop")
                TunnelService.send(ctx, "stop")
            }
            VpButton("RESTART", container = VP.gold, modifier = Modifier.weight(1f),
                enabled = busy.value.isEmpty()) {
                // restart gets the coroutine scope and every state it may need to reset or update.
                restart(scope, ctx, alive, tunnel, error, busy, log, online,
                    fixHidden, testResult, ram, bedrock)
            }
        }
    }

    // The cases are checked in order: waking, dozing, a live status, alive, then stopped. Green is
    // used only when st is present, even while dozing.
    Text(
        if (dozing && tunnel.value.sleep == SleepPhase.WAKING)
            "Waking up. Friends can join in a moment."
        else if (dozing)
            "Sleeping to save battery. A friend joining wakes it. Keep this phone on and online."
        else when {
            // optString and optInt fall back to "" and 0 when a key is missing, so a partial
            // status still renders.
            st != null -> t("Online · {version} · {players}/{max} players",
                "version" to st.optString("version"),
                "players" to st.optInt("players"),
                "max" to st.optInt("max"))

            alive.value -> "Starting… the first start on a phone can take a few minutes."
            else -> "Stopped"
        }, color = if (st != null) VP.grassDark else VP.muted,
        fontSize = 13.sp, fontWeight = FontWeight.Bold)

    // Below 3800 MB a warning is shown. For example, 3584 MB becomes "3.5" GB.
    if (installed.value && totalMb < 3800) {
        val gb = String.format("%.1f", totalMb / 1024f)
        Text(
            t("This phone has {ram} GB of RAM. Servers run best with 4 GB or more, so expect lag with more than a couple of players.",
                "ram" to gb),
            color = VP.muted, fontSize = 13.sp)
    }
    if (alive.value && hot.value) {
        Text(
            "Your phone is hot and may slow the server down. Let it cool, or choose Low-end in Settings → Performance.",
            color = VP.red, fontSize = 13.sp)
    }
    // first is the percentage and second is whether the phone is charging. At 30% and unplugged
    // the warning shows, but at 31% it does not.
    if (alive.value && !battery.value.second && battery.value.first <= 30) {
        Text(t("Battery {percent}% and not charging. Plug in to keep the server running.",
            "percent" to battery.value.first),
            color = VP.red, fontSize = 13.sp)
    }
    // The flag is read from prefs once and then kept across recompositions. Dismissing sets both
    // the flag and prefs, so the card hides at once and stays hidden.
    var guideDone by remember { mutableStateOf(prefs.batteryGuideDone) }
    if (alive.value && !guideDone) {
        // Missing Build fields become empty strings before detection. onOpen runs detect again
        // instead of reusing oem.
        val oem = BatteryGuide.detect(Build.MANUFACTURER ?: "", Build.BRAND ?: "")
        BatteryGuideCard(
            oem = oem,
            onOpen = { BatteryGuide.open(ctx, BatteryGuide.detect(Build.MANUFACTURER ?: "", Build.BRAND ?: "")) },
            onDismiss = {
                prefs.batteryGuideDone = true
                guideDone = true
            },
        )
    }
}
