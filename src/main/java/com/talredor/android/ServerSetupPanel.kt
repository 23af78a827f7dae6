/*
 * Renders the server setup panel from state its caller owns: each checkbox, slider and button
 * reads and writes the MutableState, MutableFloatState and MutableIntState holders passed in, not
 * local state. EULA, Bedrock and RAM choices are copied into prefs as they are made. The version
 * list is loaded only while it is open. Update hands every state holder to installWithData, and
 * delete only sets deleteAsk. Most controls lock while the server is alive or busy is non-empty.
 */
package com.talredor.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Server setup panel: EULA, Bedrock opt-in, RAM slider, version picker, update and delete.
@Composable
internal fun ServerSetupPanel(
    type: MutableState<String>,
    showVersions: MutableState<Boolean>,
    versions: MutableState<List<String>>,
    totalMb: Int, recommendedMb: Int, ramSteps: Int, ramMax: Float, prefs: Prefs, files: Files,
    net: State<DataMeter.Net>,
    usage: State<DataMeter.Usage>,
    scope: CoroutineScope, ctx: Context, eula: MutableState<Boolean>,
    alive: MutableState<Boolean>, bedrock: MutableState<Boolean>,
    busy: MutableState<String>, ram: MutableFloatState,
    version: MutableState<String>, installedType: MutableState<String>,
    pickVersion: MutableState<String>,
    installed: MutableState<Boolean>,
    limitMb: MutableIntState,
    error: MutableState<String>,
    device: Tuning.Device, setupOpen: MutableState<Boolean>,
    ask: MutableState<DataAsk?>, tunnel: State<TunnelState>,
    deleteAsk: MutableState<Boolean>,
) {
    PanelTitle("SERVER SETUP")
    val selectedType = type.value
    // Keyed on the selected type and the list's visibility, so opening the list or switching type
    // restarts the load and cancels any load still running; nothing is fetched while the list is
    // closed.
    LaunchedEffect(selectedType, showVersions.value) {
        if (!showVersions.value) return@LaunchedEffect
        // The lookup runs on the IO dispatcher, and any exception becomes an empty list, so the
        // panel does not crash.
        versions.value = withContext(Dispatchers.IO) { runCatching { Setup.versionsFor(selectedType, 30) }.getOrDefault(emptyList()) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Writes both the live state and prefs so the choice persists; locked while the server
            // runs.
            Checkbox(eula.value,
                { eula.value = it; prefs.eula = it },
                enabled = !alive.value)
            Text("I agree to the Minecraft EULA", Modifier.weight(1f), fontSize = 14.sp)
            TextButton({ ctx.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://aka.ms/MinecraftEULA"))) }) { Text("Read") }
        }
        // Opt-in: let Bedrock players join.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the EULA box, this also locks while busy is non-empty.
            Checkbox(bedrock.value,
                { bedrock.value = it; prefs.bedrock = it },
                enabled = !alive.value && busy.value.isEmpty())
            Text("Let Bedrock players join (phones, consoles)", Modifier.weight(1f), fontSize = 14.sp)
        }
        // Trailing zeros and a bare dot or decimal comma are trimmed, so 1536 MB reads "1.5" and
        // 2048 MB reads "2" rather than "2.00".
        Text(t("RAM for the server: {ram} GB (phone has {total} GB)",
            "ram" to "%.2f".format(ram.floatValue / 1024f).trimEnd('0').trimEnd('.', ','),
            "total" to "%.1f".format(totalMb / 1024f)), fontSize = 14.sp)
        // Integer math puts the warning threshold at one and a half times the recommendation:
        // recommendedMb 2000 gives 3000, so 3072 MB turns the note red while 2560 MB stays muted.
        Text(
            if (ram.floatValue > recommendedMb * 3 / 2) t("More than this phone can spare: Android may close the server. Recommended: {gb} GB.", "gb" to "%.1f".format(recommendedMb / 1024f))
            else t("Recommended for this phone: {gb} GB.", "gb" to "%.1f".format(recommendedMb / 1024f)),
            color = if (ram.floatValue > recommendedMb * 3 / 2) VP.red else VP.muted, fontSize = 12.sp)
        // With ramSteps 0 the slider is hidden and ram keeps whatever value it already holds.
        if (ramSteps >= 1) {
            // steps counts the stops between the two ends, so ramSteps - 1 splits 1024..ramMax
            // into ramSteps equal parts: ramMax 6144 with ramSteps 5 moves in 1024 MB jumps. Prefs
            // is written only when a drag ends, not on every move.
            Slider(ram.floatValue, { ram.floatValue = it },
                enabled = !alive.value, valueRange = 1024f..ramMax, steps = (ramSteps - 1).coerceAtLeast(0),
                onValueChangeFinished = { prefs.ramMb = ram.floatValue.toInt() })
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Minecraft version", color = VP.muted, fontSize = 11.sp)
                // An empty version shows a dash, and the type's first letter is capitalised, so
                // "paper" reads "Paper".
                val shownVersion = version.value.ifEmpty { "—" }
                val shownType = installedType.value.replaceFirstChar { it.uppercase() }
                Text("$shownVersion · $shownType", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Flipping showVersions also restarts the LaunchedEffect above, which loads versions
            // each time the list opens.
            TextButton({ showVersions.value = !showVersions.value },
                enabled = !alive.value && busy.value.isEmpty()) {
                ServerSetup(showVersions.value)
            }
        }
        AnimatedVisibility(showVersions.value) {
            ServerSoftwareContent(prefs, type, pickVersion, versions,
                version, installedType, installed)
        }

        // Shown only once installed.
        if (installed.value) {
            // Update needs the EULA accepted and an idle, stopped server; the same conditions
            // apply to every tap.
            VpButton("UPDATE / REPAIR", VP.gold,
                Modifier.fillMaxWidth(),
                enabled = busy.value.isEmpty() && !alive.value
                    && eula.value
            ) {
                // installWithData gets the full set of state holders, including busy, error and
                // setupOpen, so its progress and results show in this panel's state.
                installWithData(prefs, files, installed,
                    type, installedType, version, bedrock,
                    limitMb, net, usage, scope,
                    ctx, error, device, busy,
                    pickVersion, setupOpen, ask)
            }
        }
        // Delete server: shown only once installed and disabled while ServerDelete.blocker reports a
        // reason. Tapping raises the delete confirmation.
        if (installed.value) {
            // Any non-null blocker result disables the button and shows the hint below; the hint
            // text is the same whatever reason is returned.
            val stopFirst = ServerDelete.blocker(alive.value, tunnel.value.on) != null
            VpButton("DELETE SERVER", VP.red, Modifier.fillMaxWidth(),
                enabled = busy.value.isEmpty() && !stopFirst) { deleteAsk.value = true }
            if (stopFirst) Text("Stop the server first to delete it.", color = VP.muted, fontSize = 12.sp)
        }
    }
}
