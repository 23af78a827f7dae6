package com.talredor.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import com.talredor.go.mobile.Host
import com.talredor.go.mobile.Listener
import com.talredor.go.mobile.Mobile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * The tunnel as a foreground service: keeps the relay session alive when the
 * screen is off and the UI is gone, and holds a wake lock and a Wi-Fi lock so
 * the keepalive keeps flowing.
 *
 * The UI talks to it through explicit intents and observes [state].
 */
class TunnelService : Service() {

    companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val ACTION_CLAIM = "claim"
        const val ACTION_RELEASE = "release"
        const val ACTION_WAKE = "wake"
        const val EXTRA_NAME = "name"
        const val EXTRA_BEDROCK = "bedrock"

        private const val SLEEPING_TITLE = "Server sleeping"
        private const val SLEEPING_TEXT = "A friend joining wakes it"

        // How often the sleep machine looks at the game while it is awake.
        private const val SLEEP_CHECK_MS = 20_000L
        // How often it looks while the game is asleep or waking.
        private const val WAKE_CHECK_MS = 2_000L

        private val _state = MutableStateFlow(TunnelState())
        val state: StateFlow<TunnelState> = _state

        fun send(ctx: Context, action: String, extras: Intent.() -> Unit = {}) {
            val i = Intent(ctx, TunnelService::class.java).setAction(action).apply(extras)
            // Only a start has to promise a foreground notification.
            if (action == ACTION_START) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /** Stops the tunnel unless the server is awake. */
        fun endSleep(ctx: Context) {
            // Asleep or waking counts as not awake, so the tunnel stops in both.
            if (_state.value.sleep != SleepPhase.AWAKE) send(ctx, ACTION_STOP)
        }

        /** Dismiss the "name taken" card. */
        fun clearNameError() {
            // An empty nameError means no error card.
            _state.update { it.copy(nameError = "") }
        }
    }

    /**
     * With a SupervisorJob one failing loop does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var host: Host? = null
    private var dataWatch: Job? = null
    private var sleepWatch: Job? = null
    // Sends the planned chat lines of the current announcement.
    private var noticeJob: Job? = null
    // The last announcement and when it was shown, so a repeat within ten
    // minutes does not notify again.
    private var lastSaid: Pair<String, Long>? = null
    // Ends the sleep loop's wait early.
    private val sleepNudge = Channel<Unit>(Channel.CONFLATED)
    private val sleeper = SleepMachine()
    private var networkWatch: ConnectivityManager.NetworkCallback? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        DataMeter.init(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent.getBooleanExtra(EXTRA_BEDROCK, false))
            ACTION_STOP -> {
                stopTunnel()
                stopSelf()
            }
            // Ignored while the tunnel is not running or when no name is given.
            ACTION_CLAIM -> intent.getStringExtra(EXTRA_NAME)?.let { host?.claimName(it) }
            ACTION_RELEASE -> {
                host?.releaseName()
                // The saved claim is cleared even when no tunnel is running.
                Prefs(this).claimName = ""
                Prefs(this).claimRegion = ""
                _state.update { it.copy(name = "", address = "", nameError = "") }
            }
            ACTION_WAKE -> wakeServer()
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY
    }

    private fun start(bedrock: Boolean) {
        // startForegroundService requires a prompt startForeground call, so the notification is
        // posted before any early return, including a repeat start or a failed check.
        Notify.foreground(this, "Minecraft server is public", "Friends can join while this runs")
        // A second start only renews the foreground notification; the running session is kept.
        if (host != null) return // already running

        // Do not go public over the data limit, or on mobile data when set to
        // Wi-Fi only.
        val usage = DataMeter.usage.value
        val check = DataLogic.hostCheck(Prefs(this).dataLimitMb, usage.bonusMb, usage.mobile, DataMeter.net.value.metered)
        // The notification is already up here, so stopSelf takes it down again along with the
        // service.
        if (check != DataLogic.HostCheck.OK) {
            stopSelf()
            return
        }
        // Checked before the locks and the backend start.
        if (!AppAccount.mayHost(this)) {
            stopSelf()
            return
        }

        // Keep the CPU up even with the screen off, so the keepalive and the
        // tunnel keep flowing.
        val pm = getSystemService(PowerManager::class.java)
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TalreDor:tunnel")
            .apply { acquire() }
        // Wi-Fi high-perf keeps the radio responsive.
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TalreDor:tunnel")
            .apply { acquire() }

        val prefs = Prefs(this)
        // The whole state is replaced, so name, error and announcement from an earlier session are
        // dropped.
        _state.value = TunnelState(on = true, status = "Connecting\u2026")
        host = Mobile.start(
            "android/${Updater.installedCode(this)}",
            prefs.token,
            25565,
            if (bedrock) 19132 else 0,
            prefs.claimName,
            NameRegion.forStart(prefs.claimName, prefs.claimRegion),

            object : Listener {
                override fun onEvent(kind: String, text: String, port: Long, name: String, address: String, pingMs: Long) {
                    // An announcement is handled apart from the other events.
                    if (kind == "notice") {
                        announce(text, port.toInt())
                        return
                    }
                    // The backend asks to wake the sleeping server.
                    if (kind == "wake") {
                        wakeServer()
                        return
                    }
                    // update can run this block more than once under contention, so the prefs
                    // writes in it must give the same result each time.
                    _state.update {
                        when (kind) {
                            "status" -> it.copy(status = text, wakeable = false)
                            "ping" -> it.copy(pingMs = pingMs.toInt())
                            "name" -> {
                                // Backend acknowledged the save, so remember it.
                                prefs.claimName = name
                                // This uses the region already in the state, so it depends on what
                                // a "region" event stored before.
                                prefs.claimRegion = NameRegion.toRemember(name, it.region, prefs.claimRegion)
                                // Clear nameError too, so the "taken" card leaves
                                // as soon as a retry succeeds.
                                it.copy(
                                    name = name, address = address,
                                    nameError = "",
                                )
                            }
                            "name_error" -> it.copy(nameError = text)
                            // The region and relay host the tunnel runs on.
                            "region" -> it.copy(region = text, host = address)
                            "port" -> it.copy(
                                status = "Public",
                                port = port.toInt(),
                                // A public port means any earlier error is over.
                                error = "",
                            )
                            "wakeable" -> it.copy(wakeable = port == 1L)
                            "fatal" -> it.copy(status = "Stopped", error = text)
                            "error" -> it.copy(error = text)
                            "log", "udp_error", "listing_error" -> it.copy(notice = text)
                            else -> it
                        }
                    }
                }
            },
        )

        DataMeter.beginSession()
        watchData(prefs)
        watchSleep(prefs)
        watchNetwork()
    }

    /** Reconnect the tunnel when the default network moves to another one. */
    private fun watchNetwork() {
        // Unregistering first keeps a repeated start from leaving two callbacks registered.
        unwatchNetwork()
        val moves = NetworkSwitch()
        val watch = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // registerDefaultNetworkCallback also reports the current default network right
                // away, so NetworkSwitch decides which handles count as a move.
                if (moves.available(network.networkHandle)) host?.reconnect()
            }
        }
        try {
            getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(watch)
            // Set only after a successful register, so unwatchNetwork never unregisters a callback
            // that was never added.
            networkWatch = watch
        } catch (_: Throwable) {
            // Sharing goes on without the network watch.
        }
    }

    private fun unwatchNetwork() {
        networkWatch?.let {
            try {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
            } catch (_: Throwable) {
                // Already gone - nothing to do about it.
            }
        }
        networkWatch = null
    }

    /** Someone wants in: wake the sleeping server and nudge the sleep loop to
     *  act on it now. */
    private fun wakeServer() {
        sleeper.wake()
        // The channel is conflated, so trySend never suspends and several nudges before the next
        // wait become one.
        sleepNudge.trySend(Unit)
    }

    /**
     * Stops the game when nobody is on it and starts it again when a friend
     * joins. The decisions are [SleepMachine]'s; this is only the wiring -
     * how to count players, when backups are running, and what the user sees.
     */
    private fun watchSleep(prefs: Prefs) {
        sleepWatch?.cancel()
        sleeper.reset()
        val files = Files(this)
        val backups = BackupRunner(BackupPlace.of(files), ServerService.appBuild(this))
        sleepWatch = scope.launch {
            while (isActive) {
                // A failing tick is dropped so the loop keeps running.
                runCatching { sleepTick(prefs, files, backups) }
                // A nudge from wakeServer ends the wait early.
                val wait = if (sleeper.phase == SleepPhase.AWAKE) SLEEP_CHECK_MS else WAKE_CHECK_MS
                // A timeout gives null and the loop goes on. Awake checks every 20 s, asleep or
                // waking every 2 s.
                withTimeoutOrNull(wait) { sleepNudge.receive() }
            }
        }
    }

    private fun sleepTick(prefs: Prefs, files: Files, backups: BackupRunner) {
        val alive = ServerService.isAlive(this)
        // null means the game is not alive or the ping failed; a reply with no "players" field
        // counts as 0.
        val players = if (alive) runCatching {
            JSONObject(Mobile.pingLocal(25565)).optInt("players", 0)
        }.getOrNull() else null
        // Players are read from the log only while the game is awake.
        val online = if (alive && sleeper.phase == SleepPhase.AWAKE)
            runCatching { SleepLogic.online(files.log.readText()).size }.getOrDefault(0) else 0
        val s = _state.value
        val before = sleeper.phase
        val action = sleeper.tick(
            prefs.sleep,
            s.wakeable && s.port > 0,
            alive,
            players,
            online,
            backups.isBusy(),
        )
        when (action) {
            SleepAction.SLEEP -> {
                host?.setAsleep(true)
                ServerService.send(this, "sleep")
            }
            SleepAction.START ->
                runCatching {
                    ServerService.send(this, "start") {
                        putExtra("ram", prefs.ramMb)
                    }
                }.onFailure {
                    Notify.alert(
                        this,
                        "A friend is trying to join",
                        "Android did not let the server start by itself. Open TalreDor and press Wake now.",
                    )
                }
            SleepAction.TELL_AWAKE -> {
                host?.setAsleep(false)
                Notify.update(this, "Minecraft server is public", "Friends can join while this runs")
            }
            SleepAction.WAKE_FAILED ->
                Notify.alert(
                    this,
                    "The server didn't wake up",
                    "Open TalreDor and look at the Console.",
                )
            SleepAction.NONE -> Unit
        }
        val after = sleeper.phase
        // The notification changes only on entering a phase, not on every tick spent in it.
        if (after != before && after == SleepPhase.ASLEEP)
            Notify.update(this, SLEEPING_TITLE, SLEEPING_TEXT)
        if (after != before && after == SleepPhase.WAKING)
            Notify.update(this, "Waking the server", "A friend wants to join")
        // stopTunnel clears host before resetting the state, so a tick that finishes after the
        // stop does not write its phase back.
        if (host != null) _state.update { it.copy(sleep = after) }
    }

    /** Shows a notice from the backend and repeats it in the game chat on the
     *  plan [NoticeLogic] makes for it. */
    private fun announce(text: String, seconds: Int) {
        // Cancelled first so the chat lines of two announcements never interleave.
        noticeJob?.cancel()
        noticeJob = null
        val said = NoticeLogic.chatSafe(text)
        // Nothing left after cleaning: clear the announcement.
        if (said.isEmpty()) {
            lastSaid = null
            _state.update { it.copy(announcement = null) }
            return
        }
        // The same line again within ten minutes is a repeat.
        val now = System.currentTimeMillis()
        // A repeat keeps the first time: shown at 0 min, the same text at 9 min lingers, at 11 min
        // it notifies again and the window restarts.
        val lingering = lastSaid?.let { (old, then) -> old == said && now - then < 10 * 60_000 } == true
        if (!lingering) lastSaid = said to now
        // Negative seconds count as 0, which stores no end time.
        val secondsLeft = seconds.coerceAtLeast(0)
        _state.update {
            it.copy(
                announcement = Announcement(said, if (secondsLeft > 0) now + secondsLeft * 1000L else 0L),
            )
        }
        if (!lingering) {
            Notify.announce(
                this,
                "TalreDor announcement",
                said + if (secondsLeft > 0) " (${NoticeLogic.timeLeftPhrase(secondsLeft.toLong())})" else "",
            )
        }

        val waits = NoticeLogic.plan(said, secondsLeft, lingering)
        if (waits.isEmpty()) return
        noticeJob = scope.launch {
            var printed = 0
            for ((at, line) in waits) {
                // Each wait is measured from the previous line.
                delay((at - printed) * 1000L)
                printed = at
                // A line due while the game is down is skipped, not sent later.
                if (ServerService.isAlive(this@TunnelService))
                    runCatching {
                        ServerService.send(this@TunnelService, "command") {
                            putExtra("line", "say $line")
                        }
                    }
            }
        }
    }

    private fun watchData(prefs: Prefs) {
        dataWatch?.cancel()
        dataWatch = scope.launch {
            var ticks = 0
            while (isActive) {
                // The delay comes first, so the first sample is taken 5 s after the start.
                delay(5_000)
                DataMeter.sample()
                val usage = DataMeter.usage.value
                val net = DataMeter.net.value
                val limitMb = prefs.dataLimitMb
                // Wi-Fi only is enforced here too, not only at start.
                when (DataLogic.hostCheck(limitMb, usage.bonusMb, usage.mobile, net.metered)) {
                    DataLogic.HostCheck.OK -> {
                        // The warning is given on metered networks only, and firstWarningToday
                        // limits it to one per day.
                        if (net.metered && DataLogic.level(usage.mobile, limitMb, usage.bonusMb) == DataLogic.Level.WARN &&
                            DataMeter.firstWarningToday()
                        ) {
                            Notify.alert(
                                this@TunnelService,
                                "Mobile data nearly used up",
                                t("TalreDor has used {used} of today's {limit} on mobile data.", "used" to DataLogic.format(usage.mobile), "limit" to t(DataLogic.limitLabel(limitMb))) +
                                    " " + t("Sharing stops at the limit. Connect to Wi\u2011Fi to keep your server public."),
                            )
                        }
                        // Every third check, refresh the notification text.
                        ticks++
                        if (ticks % 3 == 0) {
                            val s = _state.value
                            // A claimed address wins; otherwise relay host and port are shown, and
                            // nothing before a port exists.
                            val address = s.address.ifEmpty {
                                if (s.port > 0) "${s.host.ifEmpty { "relay.host.example" }}:${s.port}" else ""
                            }
                            val players = runCatching {
                                // -1 means the ping failed; it is left out of the detail.
                                JSONObject(Mobile.pingLocal(25565)).optInt("players", -1)
                            }.getOrDefault(-1)
                            val detail = listOfNotNull(
                                players.takeIf { it >= 0 }?.let { t("{n} players online", "n" to it) },
                                address.takeIf { it.isNotEmpty() },
                                if (net.metered) t("{used} mobile data today", "used" to DataLogic.format(usage.mobile)) else null,
                            )
                            // Only while awake, so the sleeping and waking texts are not
                            // overwritten.
                            if (address.isNotEmpty() && sleeper.phase == SleepPhase.AWAKE)
                                Notify.update(this@TunnelService, "Minecraft server is public", detail.joinToString(" \u00b7 "))
                        }
                    }
                    DataLogic.HostCheck.OVER_LIMIT -> {
                        Notify.alert(
                            this@TunnelService,
                            "Stopped sharing your server",
                            t("Today's mobile-data limit ({limit}) is used up, so your server is no longer public.", "limit" to t(DataLogic.limitLabel(limitMb))) +
                                " " + stillThere(),
                        )
                        stopSharing()
                        // stopSharing cancels this job too; returning ends it at once instead of
                        // at the next suspension.
                        return@launch
                    }
                    DataLogic.HostCheck.WIFI_ONLY -> {
                        Notify.alert(
                            this@TunnelService,
                            "Stopped sharing your server",
                            t("Your phone is on mobile data and TalreDor is set to Wi\u2011Fi only, so your server is no longer public.") +
                                " " + stillThere(),
                        )
                        stopSharing()
                        return@launch
                    }
                }
            }
        }
    }

    /** What happens to the game now that sharing stopped. */
    private fun stillThere(): String =
        if (sleeper.phase == SleepPhase.AWAKE)
            t("It is still running on your phone. Connect to Wi\u2011Fi to make it public again.")
        else
            t("It was sleeping and stays stopped. Connect to Wi\u2011Fi, then press Play.")

    /** Turn sharing off after a data check failed. */
    private fun stopSharing() {
        stopTunnel()
        stopSelf()
    }

    // The data watch stops sharing from its own thread while onDestroy may stop it too.
    @Synchronized
    private fun stopTunnel() {
        // The loops are stopped before host.stop so no tick or chat line reaches a stopped host.
        dataWatch?.cancel()
        dataWatch = null
        noticeJob?.cancel()
        noticeJob = null
        lastSaid = null
        sleepWatch?.cancel()
        sleepWatch = null
        sleeper.reset()
        unwatchNetwork()
        host?.stop()
        host = null
        // Releasing a lock that is not held throws, and stopTunnel runs again from onDestroy after
        // a stop.
        wake?.takeIf { it.isHeld }?.release()
        wifi?.takeIf { it.isHeld }?.release()
        _state.value = TunnelState()
    }

    override fun onDestroy() {
        stopTunnel()
        // The game still runs: keep its notification, now saying so.
        if (ServerService.isAlive(this)) {
            // DETACH leaves the notification on screen after the service leaves the foreground, so
            // it can be reworded for the game.
            stopForeground(STOP_FOREGROUND_DETACH)
            Notify.update(this, "Minecraft server running", "Tap to open TalreDor")
        }
        super.onDestroy()
    }
}
