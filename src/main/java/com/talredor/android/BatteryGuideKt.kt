@file:JvmName("BatteryGuideKt")

package com.talredor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Per-OEM "keep it running with the screen off" card with steps and a settings shortcut. */
@Composable
fun BatteryGuideCard(oem: Oem, onOpen: () -> Unit, onDismiss: () -> Unit) {
    Panel(Modifier.fillMaxWidth()) {
        PanelTitle("KEEP IT RUNNING WITH THE SCREEN OFF")
        Text("Some phones stop apps in the background to save battery, which would take your server offline.",
            color = VP.muted, fontSize = 13.sp)
        // Each branch gives the manual path for the OEM that detect assigned, for when the
        // shortcut opens a different screen.
        when (oem) {
            Oem.SAMSUNG -> {
                Text("1. Settings → Battery → Background usage limits.", fontSize = 13.sp)
                Text("2. Turn off \"Put unused apps to sleep\", or add TalreDor to \"Never sleeping apps\".", fontSize = 13.sp)
            }
            Oem.XIAOMI -> {
                Text("1. Turn on Autostart for TalreDor.", fontSize = 13.sp)
                Text("2. App info → Battery saver → No restrictions.", fontSize = 13.sp)
            }
            Oem.OPPO -> {
                Text("1. Turn on Auto launch for TalreDor.", fontSize = 13.sp)
                Text("2. App info → Battery usage → Allow background activity.", fontSize = 13.sp)
            }
            Oem.VIVO -> {
                Text("1. Turn on Autostart for TalreDor.", fontSize = 13.sp)
                Text("2. Settings → Battery → Background power consumption → TalreDor → Allow.", fontSize = 13.sp)
            }
            Oem.HUAWEI -> {
                Text("1. Settings → Battery → App launch → TalreDor → Manage manually.", fontSize = 13.sp)
                Text("2. Switch on Auto-launch, Secondary launch and Run in background.", fontSize = 13.sp)
            }
            // Only one step here because open has no OEM screen for OTHER and lands on this app's
            // info screen, where this setting lives.
            Oem.OTHER -> Text("1. App info → Battery → Unrestricted (or \"Don't optimise\").", fontSize = 13.sp)
        }
        // Shown for every OEM, after its own steps.
        Text("Also lock TalreDor in the recent apps list (long-press its card → Lock) so swiping apps away doesn't close it.",
            fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row width equally. What each click
            // does is left to the caller.
            VpButton("OPEN SETTINGS", VP.grass, Modifier.weight(1f), onClick = onOpen)
            VpButton("GOT IT", VP.card, Modifier.weight(1f), onClick = onDismiss)
        }
    }
}
