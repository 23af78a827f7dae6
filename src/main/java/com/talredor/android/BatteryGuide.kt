/*
 * Maps the device's manufacturer and brand strings to an Oem value, lists vendor settings
 * activities for that value, and opens the first one that starts, falling back to this app's
 * system details screen. BatteryGuideCard shows matching step-by-step text for the same Oem but
 * takes no action itself: onOpen and onDismiss go straight to its two buttons, so opening settings
 * and hiding the card are up to the caller. The Oem value is the shared key that screens, open and
 * the card each branch on.
 */
package com.talredor.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Per-OEM "keep it running with the screen off" guidance. */
object BatteryGuide {
    fun detect(manufacturer: String, brand: String): Oem {
        // Joining both strings and lowercasing lets a name in either field match regardless of
        // case; for example manufacturer "Xiaomi" with brand "POCO" becomes "xiaomi poco".
        val m = "${manufacturer} ${brand}".lowercase()
        // Branches are checked top to bottom, so the first matching substring wins: a string
        // holding both "samsung" and "honor" yields SAMSUNG. Substring tests also match any longer
        // word that contains one of these names.
        return when {
            "samsung" in m -> Oem.SAMSUNG
            "xiaomi" in m || "redmi" in m || "poco" in m -> Oem.XIAOMI
            "oppo" in m || "realme" in m || "oneplus" in m -> Oem.OPPO
            "vivo" in m || "iqoo" in m -> Oem.VIVO
            "huawei" in m || "honor" in m -> Oem.HUAWEI
            else -> Oem.OTHER
        }
    }

    /** OEM activities that hold the autostart / battery settings, tried in order. Each open is
     *  best-effort and falls back to the system app-info screen. */
    fun screens(oem: Oem): List<Pair<String, String>> = when (oem) {
        Oem.SAMSUNG -> listOf("com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity")
        Oem.XIAOMI  -> listOf("com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // OPPO and VIVO list two candidates each; open tries them in list order and stops at the
        // first one that starts.
        Oem.OPPO    -> listOf("com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                              "com.oplus.battery" to "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
        Oem.VIVO    -> listOf("com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                              "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        Oem.HUAWEI  -> listOf("com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        // With no candidates, open skips the loop and goes straight to the app-details fallback.
        Oem.OTHER   -> emptyList()
    }

    /** Open the first OEM screen that starts, else this app's system info.
     *  Failures (a vendor moved or blocked the screen) are swallowed, never thrown. */
    fun open(ctx: Context, oem: Oem) {
        for ((pkg, cls) in screens(oem)) {
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an Activity. The return
            // after a successful start skips the remaining candidates and the fallback. Catching
            // Throwable also covers a missing activity or a SecurityException from a vendor that
            // blocks the component.
            try { ctx.startActivity(Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
            catch (e: Throwable) { /* try the next candidate */ }
        }
        // Reached only when every candidate threw or the list was empty. The package: URI built
        // from ctx.packageName targets this app's own details page. A failure here is dropped too,
        // leaving the user on the current screen.
        try { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) { /* nothing to open */ }
    }
}

/** Per-OEM "keep it running with the screen off" card with steps and a settings shortcut. */
@Composable
fun BatteryGuideCard(oem: Oem, onOpen: () -> Unit, onDismiss: () -> Unit) {
    Panel(Modifier.fillMaxWidth()) {
        PanelTitle("KEEP IT RUNNING WITH THE SCREEN OFF")
        Text("Some phones stop apps in the background to save battery, which would take your server offline.",
            color = VP.muted, fontSize = 13.sp)
        // The when covers every Oem value, giving two steps for each named vendor and one step for
        // OTHER.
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
            Oem.OTHER -> Text("1. App info → Battery → Unrestricted (or \"Don't optimise\").", fontSize = 13.sp)
        }
        // Shown for every Oem, after the vendor-specific steps.
        Text("Also lock TalreDor in the recent apps list (long-press its card → Lock) so swiping apps away doesn't close it.",
            fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row's width equally after the 10 dp
            // gap.
            VpButton("OPEN SETTINGS", VP.grass, Modifier.weight(1f), onClick = onOpen)
            VpButton("GOT IT", VP.card, Modifier.weight(1f), onClick = onDismiss)
        }
    }
}
