package com.talredor.android

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun App() {
    val ctx = LocalContext.current
    // Every store read at compose time is kept to ONE instance here.
    val files = remember { Files(ctx) }
    val prefs = remember { Prefs(ctx) }
    val scope = rememberCoroutineScope()
    val tunnel = TunnelService.state.collectAsStateWithLifecycle()
    val updater = Updater.state.collectAsStateWithLifecycle()
    val acct = AppAccount.state.collectAsStateWithLifecycle()
    // Check for updates once, at startup.
    LaunchedEffect(Unit) { Updater.check(ctx) }
    val net = DataMeter.net.collectAsStateWithLifecycle()
    val usage = DataMeter.usage.collectAsStateWithLifecycle()
    val limitMb = remember { mutableIntStateOf(prefs.dataLimitMb) }
    val saver = remember { mutableStateOf(prefs.dataSaver) }
    // What to ask before using mobile data, if anything.
    val ask = remember { mutableStateOf<DataAsk?>(null) }
    val publicAsk = remember { mutableStateOf(false) }
    val saverWithPublic = remember { mutableStateOf(true) }
    val identityOpen = remember { mutableStateOf(false) }
    val deleteAsk = remember { mutableStateOf(false) }
    val hostCheck = DataLogic.hostCheck(limitMb.intValue, usage.value.bonusMb, usage.value.mobile, net.value.metered)
    val busy = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Counts as installed only when both the JRE and the server files are present.
    val installed = remember { mutableStateOf(files.jreReady && files.serverReady) }
    val version = remember { mutableStateOf(files.version) }
    val alive = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<JSONObject?>(null) }
    val log = remember { mutableStateOf(listOf<String>()) }
    val eula = remember { mutableStateOf(prefs.eula) }
    val bedrock = remember { mutableStateOf(prefs.bedrock) }
    val screen = remember { mutableStateOf("home") }
    val versions = remember { mutableStateOf(listOf<String>()) }
    // With no saved choice, the picker starts on the installed version.
    val pickVersion = remember { mutableStateOf(prefs.version.ifEmpty { version.value }) }
    val loadingVersions = remember { mutableStateOf(false) }
    // Once a server is installed, its own type wins over the saved preference.
    val type = remember { mutableStateOf(if (files.serverReady) files.type else prefs.type) }
    val installedType = remember { mutableStateOf(files.type) }
    val setupOpen = remember { mutableStateOf(!files.jreReady || !files.serverReady) }
    // Playing walks the Play button through install, start and going
    // public, one step at a time.
    val playing = remember { mutableStateOf(false) }
    val playStep = remember { mutableStateOf("") }
    val online = remember { mutableStateOf(listOf<String>()) }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val fixHidden = remember { mutableStateOf("") }
    // Players: the whitelist as the server reports it.
    val wlNames = remember { mutableStateOf(listOf<String>()) }
    val wlOn = remember { mutableStateOf(false) }
    val wlNote = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val wlWait = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf(prefs.claimName) }
    val editingName = remember { mutableStateOf(false) }
    val claiming = remember { mutableStateOf(false) }
    // Any change of name or name error ends the claim in progress.
    LaunchedEffect(tunnel.value.name, tunnel.value.nameError) {
        // A claim ends on either outcome. Only a success replaces the typed name with the one that
        // was granted.
        if (tunnel.value.nameError.isNotEmpty() || tunnel.value.name.isNotEmpty()) claiming.value = false
        if (tunnel.value.name.isNotEmpty()) {
            editingName.value = false
            nameInput.value = tunnel.value.name
        }
    }
    val inviteCopied = remember { mutableStateOf(false) }
    LaunchedEffect(inviteCopied.value) {
        if (inviteCopied.value) {
            // The "copied" state shows for 3.5s, then clears.
            delay(3500)
            inviteCopied.value = false
        }
    }
    LaunchedEffect(claiming.value) {
        if (claiming.value) {
            // A claim with no answer gives up after 15s, so the button comes back.
            delay(15000)
            claiming.value = false
        }
    }
    val device = remember { deviceOf(ctx) }
    val detectedRamMb = device.ramMb
    val recommendedRamMb = Tuning.recommendedRamMb(device)
    // The slider snaps to 256 MB steps from 1024 MB, so the saved value is
    // snapped and kept within range the same way.
    val ramSteps = (Tuning.maxRamMb(device) - 1024) / 256
    // Example: a saved 2000 MB is snapped down to 1792 MB, because toInt drops the fraction of
    // (2000 - 1024) / 256. A saved 500 MB is raised to 1024 MB.
    val maxRamMb = ramSteps * 256f + 1024f
    val ram = remember {
        mutableFloatStateOf(((prefs.ramMb.coerceIn(1024f, maxRamMb) - 1024f) / 256f).toInt() * 256f + 1024f)
    }

    // Foreground poll loop while the app is started.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val hot = remember { mutableStateOf(false) }
    // Assumed full until the first poll reads the real battery.
    val battery = remember { mutableStateOf(100 to true) }
    LaunchedEffect(Unit) {
        // Declared outside repeatOnLifecycle, so the one-minute battery throttle carries over when
        // the app stops and starts again. Starting at 0 makes the first pass read the battery at
        // once.
        var lastBatteryAt = 0L
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                alive.value = files.isAlive()
                // Status is only queried while the process is alive. Otherwise it is cleared to
                // null, which the Play steps read as "not ready".
                status.value = withContext(Dispatchers.IO) { if (alive.value) mcStatus(ctx) else null }
                if (alive.value) {
                    val lines = withContext(Dispatchers.IO) { files.tailLines(400) }
                    log.value = lines
                    online.value = playersOnline(lines)
                    // A whitelist command's reply is looked for only while one is awaited. Finding
                    // it ends the wait before the 7s timeout.
                    if (wlWait.value) {
                        whitelistReply(lines)?.let {
                            wlNote.value = it
                            wlWait.value = false
                        }
                    }
                }
                val now = System.currentTimeMillis()
                if (now - lastBatteryAt >= 60_000L) {
                    lastBatteryAt = now
                    battery.value = batteryOf(ctx)
                    hot.value = isHot(ctx)
                }
                delay(2000)
            }
        }
    }

    // Play state machine: advances one step each time something it waits on changes.
    LaunchedEffect(
        playing.value, installed.value, alive.value, status.value != null, tunnel.value.on,
        busy.value, ask.value, publicAsk.value, error.value
    ) {
        // Clearing the step when stopped lets the next Play run every step again.
        if (!playing.value) { playStep.value = ""; return@LaunchedEffect }
        if (error.value.isNotEmpty()) { playing.value = false; return@LaunchedEffect }
        // Waits while a task, the data dialog or the public dialog is open. The effect reruns when
        // each of them clears, because they are keys.
        if (busy.value.isNotEmpty() || ask.value != null || publicAsk.value) return@LaunchedEffect
        when {
            !eula.value -> playing.value = false
            !installed.value -> {
                // The step is set before acting, so the reruns caused by busy or installed
                // changing don't launch a second install. If the effect sees "install" again with
                // nothing busy and still not installed, the install ended without success.
                if (playStep.value != "install") {
                    playStep.value = "install"
                    installWithData(
                        prefs, files, installed, type, installedType, version, bedrock,
                        limitMb, net, usage, scope, ctx, error, device, busy, pickVersion, setupOpen, ask
                    )
                }
                else playing.value = false // install attempted but not completed
            }
            !alive.value -> {
                if (playStep.value != "start") {
                    playStep.value = "start"
                    startServer(ctx, log, online, fixHidden, testResult, ram)
                }
            }
            // A non-null status means the server answered, not just that the process exists.
            status.value == null -> return@LaunchedEffect // wait for server ready
            tunnel.value.on -> playing.value = false // done
            else -> {
                if (playStep.value != "public") {
                    playStep.value = "public"
                    // Going public needs both the account gate and a data check of OK. If either
                    // fails, playing simply stops.
                    if (acct.value.gate.allowed && hostCheck == DataLogic.HostCheck.OK) {
                        if (net.value.metered) {
                            // The saver checkbox starts ticked only while the saver is off.
                            saverWithPublic.value = !saver.value
                            publicAsk.value = true
                        } else {
                            makePublic(ctx, acct, bedrock)
                        }
                    } else {
                        playing.value = false
                    }
                }
            }
        }
    }
    // Safety nets: playing can never spin forever. If the server doesn't
    // come ready within ~45s of starting, or playing lasts ~20min, stop
    // the spinner so the user sees the button again.
    val sawAlive = remember { mutableStateOf(false) }
    LaunchedEffect(playing.value, playStep.value, alive.value) {
        // Any other step, or not playing, resets the watch. Moving on to "public" therefore ends
        // it.
        if (!playing.value || playStep.value != "start") {
            sawAlive.value = false
            return@LaunchedEffect
        }
        if (alive.value) {
            // Once the server has been seen alive during start, a later drop stops playing at
            // once, with no 45s grace.
            sawAlive.value = true
            return@LaunchedEffect
        }
        // The 45s wait is cancelled if alive turns true, because alive is a key. The check below
        // only runs if it stayed false.
        if (!sawAlive.value) delay(45_000)
        if (!alive.value) {
            playing.value = false
            error.value = t("The server stopped before it was ready. Open the console (More) to see why, or try again.")
        }
    }
    // 1_200_000 ms is 20 minutes. Each time playing turns true the timer starts over.
    LaunchedEffect(playing.value) { if (playing.value) { delay(1_200_000); playing.value = false } }

    LaunchedEffect(tunnel.value.on) {
        if (!tunnel.value.on) {
            testResult.value = null
        }
    }

    val report = remember { PhoneCheck.check(device.ramMb, device.cores, ctx.filesDir.usableSpace, Build.VERSION.SDK_INT) }

    // While the Players screen is open, reread the whitelist every 2s.
    LaunchedEffect(screen.value == "players") {
        // The loop checks the screen itself as well as the key. It ends on leaving Players, even
        // before the effect is cancelled.
        while (screen.value == "players") {
            val (names, on) = withContext(Dispatchers.IO) { wlFetch(files) }
            wlNames.value = names
            wlOn.value = on
            delay(2000)
        }
    }

    LaunchedEffect(wlWait.value) {
        if (!wlWait.value) return@LaunchedEffect
        // If the poll loop finds the reply first, wlWait turns false. The effect then restarts and
        // returns, so no timeout note is shown.
        delay(7000)
        if (wlWait.value) {
            wlWait.value = false
            wlNote.value = t("The server didn't answer. It may still be starting, or it did not understand the command. Check the Console under More.") to false
        }
    }

    LaunchedEffect(wlNote.value) {
        if (wlNote.value != null) {
            // A newer note changes the key and restarts the 15s clock.
            delay(15000)
            wlNote.value = null
        }
    }

    val scroll = rememberScrollState()
    val controlsScroll = rememberScrollState()

    BackHandler(screen.value != "home") { screen.value = "home" }

    val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Bottom navigation, hidden while the keyboard is open.
    val navShown = TABS.contains(screen.value) && !keyboardOpen

    Column(Modifier.fillMaxSize()) {
        // While the app's nav bar is shown, the content below doesn't also pad for the system
        // navigation bar.
        Box(Modifier.weight(1f).then(if (navShown) Modifier.consumeWindowInsets(WindowInsets.navigationBars) else Modifier)) {
            AnimatedContent(
                targetState = screen.value,
                transitionSpec = {
                    val left = if (targetState != "home")
                        slideInHorizontally(tween(220)) { it / 8 } + fadeIn(tween(220))
                    else
                        fadeIn(tween(220))
                    val right = if (targetState != "home")
                        fadeOut(tween(140))
                    else
                        slideOutHorizontally(tween(220)) { it / 8 } + fadeOut(tween(160))
                    left togetherWith right
                },
                label = "screen",
            ) { target ->
                when (target) {
                    "console" -> ConsoleScreen(log, alive, fixHidden, controlsScroll)
                    "players" -> PlayersScreen(files, alive, online, wlNames, wlOn, wlNote, wlWait, controlsScroll)
                    "plugins" -> PluginsScreen(ctx, scope, files, type, alive, controlsScroll)
                    "more" -> MoreScreen(
                        ctx, scope, files, prefs, updater, report, device, installed,
                        deleteAsk, identityOpen, screen, controlsScroll
                    )
                    else -> HomeScreen(
                        ctx, scope, files, prefs, tunnel, acct, net, usage, limitMb, saver, hostCheck,
                        alive, status, error, busy, installed, version, type, installedType, pickVersion,
                        versions, loadingVersions, setupOpen, eula, bedrock, ram, detectedRamMb,
                        recommendedRamMb, ramSteps, maxRamMb, device, playing, playStep, hot, battery,
                        testResult, testing, ask, publicAsk, saverWithPublic, inviteCopied, editingName,
                        nameInput, claiming, log, online, fixHidden, scroll
                    )
                }
            }
        }
        if (navShown) {
            // Fabric servers run mods, so the tab is named to match.
            val pluginsLabel = if (type.value == "fabric") "Mods" else "Plugins"
            VpNavBar(screen.value, pluginsLabel) { screen.value = it }
        }
    }

    ask.value?.let { DataAskDialog(it) { ask.value = null } }

    // Destructive (removes the world and the user's plugins), so it's
    // behind a confirm.
    if (deleteAsk.value) {
        // Read once, when the dialog opens, and read again the next time it opens.
        val hasBackup = remember { Backups.list(files.backups).isNotEmpty() }
        AlertDialog(
            onDismissRequest = { deleteAsk.value = false },
            confirmButton = { TextButton({
                deleteAsk.value = false
                deleteServer(scope, files, prefs, error, ctx, installed, version, installedType, setupOpen, status, log, pickVersion)
            }) { Text("Delete", color = VP.red) } },
            dismissButton = { TextButton({ deleteAsk.value = false }) { Text("Cancel") } },
            title = { Text("Delete this server?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("This permanently deletes this server's world, plugins and settings from your phone. Your backups, your address and your Discord sign-in are kept. This can't be undone.", fontSize = 14.sp)
                    if (!hasBackup) Text("You have no backups of this world yet. Make one first if you want to keep it.", color = VP.red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            },
        )
    }
    if (identityOpen.value) IdentityDialog(tunnel.value.on) { identityOpen.value = false }

    if (publicAsk.value) AlertDialog(
        onDismissRequest = { publicAsk.value = false },
        confirmButton = {
            TextButton({
                publicAsk.value = false
                // Turn the saver on first if asked, then restart;
                // otherwise go public right away.
                if (!saver.value && saverWithPublic.value) {
                    // The saver needs a restart to take effect, so going public is left to the
                    // restart instead of happening here.
                    applySaver(prefs, saver, installed, files, device, true)
                    askBatteryOptimization(ctx)
                    restart(scope, ctx, alive, tunnel, error, busy, log, online, fixHidden, testResult, ram, bedrock, true)
                } else makePublic(ctx, acct, bedrock)
            }) { Text("Use mobile data") } },
        dismissButton = { TextButton({
            publicAsk.value = false
            // Declining mobile data sends the user to Wi-Fi settings rather than just closing.
            openWifiSettings(ctx)
        }) { Text("Wi\u2011Fi settings") } },
        title = { Text("Use mobile data?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(t("Everything your friends do on your server goes through this phone's connection: {amount}.", "amount" to DataLogic.perPlayerText()))
                Text(
                    if (limitMb.intValue > 0) t(
                        "TalreDor has used {used} on mobile data today, of your {limit} limit, and stops sharing when it's reached.",
                        "used" to DataLogic.format(usage.value.mobile),
                        "limit" to t(DataLogic.limitLabel(limitMb.intValue))
                    ) else t(
                        "TalreDor has used {used} on mobile data today.",
                        "used" to DataLogic.format(usage.value.mobile)
                    )
                )
                Text("Wi\u2011Fi is much better for hosting: it's free and doesn't touch your plan.", fontWeight = FontWeight.Bold)
                // Only offered while the saver is off.
                if (!saver.value) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Checkbox(checked = saverWithPublic.value, onCheckedChange = { saverWithPublic.value = it })
                    Text("Turn on Data saver (restarts the server first)", Modifier.weight(1f), fontSize = 14.sp)
                }
            }
        },
    )

}
