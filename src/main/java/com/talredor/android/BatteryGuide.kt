package com.talredor.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Per-OEM "keep it running with the screen off" guidance. */
object BatteryGuide {
    fun detect(manufacturer: String, brand: String): Oem {
        // Manufacturer and brand are joined and lowercased so a name in either field, in any case,
        // matches; e.g. "Xiaomi POCO" becomes "xiaomi poco".
        val m = "${manufacturer} ${brand}".lowercase()
        // Branches are checked in order and the first match wins; a name matching none falls to
        // OTHER.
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
        Oem.OPPO    -> listOf("com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                              "com.oplus.battery" to "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
        Oem.VIVO    -> listOf("com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                              "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        Oem.HUAWEI  -> listOf("com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        // No OEM screen, so open goes straight to this app's info screen.
        Oem.OTHER   -> emptyList()
    }

    /** Open the first OEM screen that starts, else this app's system info.
     *  Failures (a vendor moved or blocked the screen) are swallowed, never thrown. */
    fun open(ctx: Context, oem: Oem) {
        for ((pkg, cls) in screens(oem)) {
            // Returns after the first start that doesn't throw, so later candidates are skipped.
            // The new-task flag lets a non-Activity context start it.
            try { ctx.startActivity(Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
            catch (e: Throwable) { /* try the next candidate */ }
        }
        // Reached when the list is empty (OTHER) or every candidate threw.
        try { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) { /* nothing to open */ }
    }
}
