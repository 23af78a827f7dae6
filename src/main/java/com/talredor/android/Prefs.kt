package com.talredor.android

import android.content.Context
import android.content.SharedPreferences
import com.talredor.go.mobile.Mobile

/** The device identity and saved settings. The token is minted locally the
 *  first time it is needed and kept from then on. */
class Prefs(private val ctx: Context) {
    private val p = ctx.getSharedPreferences("talredor", Context.MODE_PRIVATE)

    /**
     * A stored token that fails validToken is replaced with a fresh one, so this getter always
     * returns a valid token.
     */
    val token: String get() {
        p.getString("token", null)?.takeIf { Mobile.validToken(it) }?.let { return it }
        // apply() writes in the background; the new token is returned at once, without waiting for
        // the write.
        return Mobile.newToken().also { p.edit().putString("token", it).apply() }
    }

    /** Replace this device's identity with one saved elsewhere (backup
     *  restore). Returns false for anything that is not a real token, so a
     *  mistyped code can never strand the app without one. Also clears the
     *  local claim: a name belongs to a token, not to this slot. */
    fun restoreToken(code: String): Boolean {
        // The code is normalized first so that validToken judges the cleaned form, and that
        // cleaned form is what gets stored.
        val c = IdentityLogic.normalize(code)
        if (!Mobile.validToken(c)) return false
        p.edit().putString("token", c).putString("name", "").apply()
        return true
    }

    /** The claimed name. Empty until registered. */
    var claimName: String
        get() = p.getString("name", "") ?: ""
        set(v) { p.edit().putString("name", v).apply() }

    /** The region the current claim was registered in. */
    var claimRegion: String
        get() = p.getString("name_region", "") ?: ""
        set(v) { p.edit().putString("name_region", v).apply() }

    /** Game server memory. Until the user saves a value it is the
     *  recommendation for this device; a saved value is kept as is. */
    var ramMb: Int
        get() = if (p.contains("ram")) p.getInt("ram", 2048)
        else Tuning.recommendedRamMb(deviceOf(ctx))
        set(v) { p.edit().putInt("ram", v).apply() }

    var bedrock: Boolean
        get() = p.getBoolean("bedrock", true)
        set(v) { p.edit().putBoolean("bedrock", v).apply() }

    /**
     * Off until the user accepts.
     */
    var eula: Boolean
        get() = p.getBoolean("eula", false)
        set(v) { p.edit().putBoolean("eula", v).apply() }

    /** When the last update check ran. */
    var lastUpdateCheck: Long
        get() = p.getLong("update_check", 0L)
        set(v) { p.edit().putLong("update_check", v).apply() }

    /** Performance profile; "auto" by default. */
    var profile: String
        get() = p.getString("profile", "auto") ?: "auto"
        set(v) { p.edit().putString("profile", v).apply() }

    /** Mobile data cap in MB. */
    var dataLimitMb: Int
        get() = p.getInt("data_limit_mb", DataLogic.DEFAULT_LIMIT_MB)
        set(v) { p.edit().putInt("data_limit_mb", v).apply() }

    /** Data saver; off by default. */
    var dataSaver: Boolean
        get() = p.getBoolean("data_saver", false)
        set(v) { p.edit().putBoolean("data_saver", v).apply() }

    /** The battery guide has been seen once. */
    var batteryGuideDone: Boolean
        get() = p.getBoolean("battery_guide_done", false)
        set(v) { p.edit().putBoolean("battery_guide_done", v).apply() }

    /** Server kind for the next server created; "paper" by default. */
    var type: String
        get() = p.getString("type", "paper") ?: "paper"
        set(v) { p.edit().putString("type", v).apply() }

    /** Minecraft version for the next server created; empty by default. */
    var version: String
        get() = p.getString("version", "") ?: ""
        set(v) { p.edit().putString("version", v).apply() }

    /** Daily restart and idle close policy, stored as one JSON value. */
    var sleep: SleepSettings
        get() = SleepSettings.parse(p.getString("sleep", null))
        set(v) { p.edit().putString("sleep", v.toJson()).apply() }
}
