package com.talredor.android

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Process
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Measures this app's own network use and tracks whether the current link is
 * metered.
 *
 *  - Traffic is measured per-UID via [TrafficStats].
 *  - [sample] converts the cumulative counter into a delta. It also runs on
 *    every network-change callback, so each interval is charged to the link
 *    it was used on.
 *  - Today's totals are persisted in SharedPreferences and roll over at the date
 *    boundary.
 */
object DataMeter {
    /** What the current network looks like. */
    data class Net(
        val metered: Boolean = false,
        val cellular: Boolean = false,
        val online: Boolean = true,
    )

    /** Live numbers the UI binds to. */
    data class Usage(
        val mobile: Long = 0L,
        val wifi: Long = 0L,
        val session: Long = 0L,
        val bonusMb: Int = 0,
    )

    private const val K = "talredor_data"
    private const val MAX_GAP_MS = 10 * 60_000L // ignore wild jumps after sleep

    private val _net = MutableStateFlow(Net())
    val net: StateFlow<Net> = _net

    private val _usage = MutableStateFlow(Usage())
    val usage: StateFlow<Usage> = _usage

    /**
     * Null until init; sample and firstWarningToday do nothing before then.
     */
    private var store: SharedPreferences? = null
    private var ready = false
    private var session = 0L

    /** Call once before anything else touches the meter. */
    @Synchronized
    fun init(ctx: Context) {
        // Repeat calls return here, so the callback is registered once.
        if (ready) return
        val app = ctx.applicationContext
        store = app.getSharedPreferences(K, Context.MODE_PRIVATE)
        ready = true

        val cm = app.getSystemService(ConnectivityManager::class.java)
        _net.value = cm.activeNetwork?.let { netOf(cm.getNetworkCapabilities(it)) } ?: Net(online = false)
        // A failed registration is swallowed; the network state then stays at this first snapshot.
        runCatching {
            cm.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        sample() // charge the interval before classifying it
                        _net.value = netOf(caps)
                    }
                    override fun onLost(network: Network) {
                        // Charge the interval to the lost link before marking offline.
                        sample()
                        _net.value = Net(online = false)
                    }
                })
        }
        publish(read())
    }

    private fun netOf(c: NetworkCapabilities?): Net =
        if (c == null) Net(online = false)
        else Net(
            metered = !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            cellular = c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
        )

    private fun today(): String = LocalDate.now().toString()

    private fun read(): DataLogic.Counters {
        val store = store ?: return DataLogic.Counters(today(), 0, 0, 0)
        val c = DataLogic.Counters(
            day = store.getString("day", "") ?: "",
            mobile = store.getLong("mobile", 0),
            wifi = store.getLong("wifi", 0),
            bonusMb = store.getInt("bonus_mb", 0),
        )
        // A stale day reads as zero without being written; the old values stay stored until the
        // next write.
        return if (c.day != today()) DataLogic.Counters(today(), 0, 0, 0) else c
    }

    private fun write(c: DataLogic.Counters) {
        store?.edit()
            ?.putString("day", c.day)
            ?.putLong("mobile", c.mobile)
            ?.putLong("wifi", c.wifi)
            ?.putInt("bonus_mb", c.bonusMb)
            ?.apply()
    }

    private fun publish(c: DataLogic.Counters) {
        _usage.value = Usage(c.mobile, c.wifi, session, c.bonusMb)
    }

    /** Charge bytes moved since the last sample. */
    @Synchronized
    fun sample() {
        val store = store ?: return
        val uid = Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // Skip without moving the baseline when per-UID stats are unavailable.
        if (rx == TrafficStats.UNSUPPORTED.toLong() || tx == TrafficStats.UNSUPPORTED.toLong()) return
        val now = rx + tx
        val t = System.currentTimeMillis()
        val last = store.getLong("uid_last", -1L)
        val lastT = store.getLong("t_last", 0L)
        // The baseline is re-anchored even when the delta below is thrown away, so a long gap
        // costs only that one interval.
        store.edit().putLong("uid_last", now).putLong("t_last", t).apply()

        val gap = t - lastT
        var d = DataLogic.delta(last, now)
        // Also covers the very first sample, where lastT is 0, and a clock set backwards.
        if (gap > MAX_GAP_MS || t < lastT) d = 0
        if (d <= 0) { publish(read()); return }

        // Session total lives only in memory and restarts from zero with the process.
        session += d
        // Uses the link flag from before any pending change, since the callbacks sample before
        // updating it.
        val next = DataLogic.add(read(), today(), d, _net.value.metered)
        write(next)
        publish(next)
    }

    /** A session begins: zero the session counter and anchor the baseline. */
    @Synchronized
    fun beginSession() {
        // Charges earlier traffic to the day first, so none of it leaks into the new session.
        sample()
        session = 0
        publish(read())
    }

    /** Grant extra mobile headroom for today. */
    @Synchronized
    fun addBonus() {
        val c = read()
        // Grants stack: each call adds another 250 MB for today.
        val next = c.copy(bonusMb = c.bonusMb + DataLogic.BONUS_MB)
        write(next)
        publish(next)
    }

    /** True for the first call each day, false afterwards. */
    @Synchronized
    fun firstWarningToday(): Boolean {
        val store = store ?: return false
        if (store.getString("warned_day", "") == today()) return false
        store.edit().putString("warned_day", today()).apply()
        return true
    }
}
