/*
 * Hosts the app's Compose UI in one activity. Root closes the app behind an account gate, and
 * stops the tunnel while that gate is closed. App keeps every piece of screen state in remembered
 * holders and passes them down to AppScreenContent. A keyed LaunchedEffect then drives the Play
 * button through install, start and going public, with timeouts as safety nets. The top-level
 * helpers launch the install, delete, restart and fix work on App's coroutine scope and report
 * back through the same holders, and tail reads a log file a chunk at a time from a saved byte
 * offset.
 */
package com.talredor.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import java.io.RandomAccessFile

/** The app's one activity: shows [Root], and keeps each new intent for Root's deep-link check. */
class MainActivity : ComponentActivity() {
    /**
     * The permission request runs only when savedInstanceState is null, so recreating the
     * activity, for example on rotation, doesn't ask a second time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The data meter runs from app start, so the UI reads real network and usage before any tunnel.
        DataMeter.init(this)
        // From Android 13 on, the running notification and the alerts show only once allowed.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent { VpTheme { Root() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets Root's RESUMED block, which reads ctx.intent, see a
        // deep link that arrives while the activity already exists; onResume follows onNewIntent,
        // so that block runs after this.
        setIntent(intent)
    }
}

internal val TrackColor = VP.paper2

/**
 * Chooses between the gate screen and the app from the account state, and keeps the gate fresh on
 * every return to the foreground.
 */
@Composable
fun Root() {
    val ctx = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values can lag while the app is in the background.
    val account by AppAccount.state.collectAsStateWithLifecycle()
    val tunnel by TunnelService.state.collectAsStateWithLifecycle()

    // Re-check the gate whenever the app returns to the foreground (RESUMED),
    // so access revocations take effect without a relaunch.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on Unit, so it launches once per composition; repeatOnLifecycle cancels the block when
    // the activity leaves RESUMED and runs it again on the next resume.
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AppAccount.refresh(ctx)
            authHandoffRefresh(ctx)
            // Consume a deep-link callback URI still carried by the activity's intent.
            (ctx as? Activity)?.intent?.data?.let {
                // Only URIs with the callback scheme go to AuthHandoff.complete; any other intent
                // data is left alone.
                if (it.scheme == AuthHandoff.CALLBACK_SCHEME) {
                    AuthHandoff.complete(it)
                }
            }
        }
    }

    // The gate is closed only when the account state was actually reachable.
    val gated = !account.gate.allowed && account.reachable
    // Keyed on `tunnel.on` as well, so a tunnel started while the gate is
    // already closed is stopped too, not only on the gate's closing edge.
    LaunchedEffect(gated, tunnel.on) {
        // The effect reruns when either key changes, and it sends "stop" only when both the gate
        // is closed and the tunnel is on.
        if (gated && tunnel.on) TunnelService.send(ctx, "stop")
    }

    // Gate screen first; sign-in is launched from its button.
    if (gated) {
        // onRecheck passes force = true, while the automatic check on resume doesn't.
        DiscordGateScreen(
            acct = account,
            onSignIn = { AppAccount.signIn(ctx) },
            onCancel = { AppAccount.cancelSignIn() },
            onInvite = { AppAccount.openInvite(ctx) },
            onRecheck = { AppAccount.refresh(ctx, force = true) },
        )
    } else {
        // App is composed only while the gate is open, so when the gate closes, every value
        // remembered inside App is dropped and built again from the stores when it reopens.
        App()
    }
}

/**
 * Owns all UI state for the main screens and runs the effects that act on it; the child screens
 * only read and write the holders passed to them.
 */
@Composable
internal fun App() {
    val ctx = LocalContext.current
    // Every store read at compose time is kept to ONE instance here.
    val files = remember { Files(ctx) }
    val prefs = remember { Prefs(ctx) }
    // Coroutines launched here by install, deleteServer, restart and testAddress are cancelled
    // when App leaves the composition.
    val scope = rememberCoroutineScope()
    val tunnel = TunnelService.state.collectAsStateWithLifecycle()
    val updater = Updater.state.collectAsStateWithLifecycle()
    val acct = AppAccount.state.collectAsStateWithLifecycle()
    // Check for updates once, at startup.
    LaunchedEffect(Unit) { Updater.check(ctx) }
    val net = DataMeter.net.collectAsStateWithLifecycle()
    val usage = DataMeter.usage.collectAsStateWithLifecycle()
    // limitMb and saver are seeded from Prefs once; applySaver writes the saver back to Prefs
    // itself.
    val limitMb = remember { mutableIntStateOf(prefs.dataLimitMb) }
    val saver = remember { mutableStateOf(prefs.dataSaver) }
    // What to ask before using mobile data, if anything.
    val ask = remember { mutableStateOf<DataAsk?>(null) }
    // publicAsk opens the mobile-data dialog below, and saverWithPublic is its checkbox, preset by
    // the play machine each time it asks.
    val publicAsk = remember { mutableStateOf(false) }
    val saverWithPublic = remember { mutableStateOf(true) }
    val identityOpen = remember { mutableStateOf(false) }
    val deleteAsk = remember { mutableStateOf(false) }
    // Not remembered: it is computed again on every recomposition from the current limit, bonus,
    // mobile usage and metered flag.
    val hostCheck = DataLogic.hostCheck(limitMb.intValue, usage.value.bonusMb, usage.value.mobile, net.value.metered)
    // A non-empty busy text makes the play machine wait, and a non-empty error ends playing.
    val busy = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Counts as installed only when both the JRE and the server files are ready.
    val installed = remember { mutableStateOf(files.jreReady && files.serverReady) }
    val version = remember { mutableStateOf(files.version) }
    val alive = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<JSONObject?>(null) }
    val log = remember { mutableStateOf(listOf<String>()) }
    val eula = remember { mutableStateOf(prefs.eula) }
    val bedrock = remember { mutableStateOf(prefs.bedrock) }
    val screen = remember { mutableStateOf("home") }
    val versions = remember { mutableStateOf(listOf<String>()) }
    // An empty saved version falls back to the installed version.
    val pickVersion = remember { mutableStateOf(prefs.version.ifEmpty { version.value }) }
    val showVersions = remember { mutableStateOf(false) }
    // Shows the installed type while a server is present, and otherwise the type chosen in Prefs.
    val type = remember { mutableStateOf(if (files.serverReady) files.type else prefs.type) }
    val installedType = remember { mutableStateOf(files.type) }
    val setupOpen = remember { mutableStateOf(!files.jreReady || !files.serverReady) }
    // Playing walks the Play button through install, start and going
    // public, one step at a time.
    val playing = remember { mutableStateOf(false) }
    // Holds "", "install", "start" or "public"; the play machine compares against it so each
    // step's action fires only once.
    val playStep = remember { mutableStateOf("") }
    val online = remember { mutableStateOf(listOf<String>()) }
    val testing = remember { mutableStateOf(false) }
    // The message from AddressTest.explain together with its flag, or null when no test result is
    // shown.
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
        // A name error only ends claiming; a new name also closes the editor and puts the claimed
        // name in the input.
        if (tunnel.value.nameError.isNotEmpty() || tunnel.value.name.isNotEmpty()) claiming.value = false
        if (tunnel.value.name.isNotEmpty()) {
            editingName.value = false
            nameInput.value = tunnel.value.name
        }
    }
    val inviteCopied = remember { mutableStateOf(false) }
    // Reverts to false after 3.5 s; setting it true again while it is still true doesn't restart
    // the timer, because the key is unchanged.
    LaunchedEffect(inviteCopied.value) {
        if (inviteCopied.value) {
            delay(3500)
            inviteCopied.value = false
        }
    }
    // Gives a claim 15 s to finish before the spinner is dropped, if no name or error has come
    // back by then.
    LaunchedEffect(claiming.value) {
        if (claiming.value) {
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
    val maxRamMb = ramSteps * 256f + 1024f
    val ram = remember {
        // Clamps, then rounds down to a step: a saved value of 2000 gives (2000 − 1024) / 256 =
        // 3.81, which becomes 3, so 1792; a saved value of 500 is raised to 1024 first.
        mutableFloatStateOf(((prefs.ramMb.toFloat().coerceIn(1024f, maxRamMb) - 1024f) / 256f).toInt() * 256f + 1024f)
    }

    // Foreground poll loop while the app is started.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val hot = remember { mutableStateOf(false) }
    // Pairs a battery figure with a flag; 100 to true is only the starting value used until the
    // poll loop reports.
    val battery = remember { mutableStateOf(100 to true) }
    LaunchedEffect(Unit) {
        // Declared outside repeatOnLifecycle, so the log is read on from where it stopped when the
        // app stops and starts again.
        val pos = Ref.LongRef()
        // Runs the loop only while the app is at least STARTED and cancels it on stop, so polling
        // pauses in the background.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            appPollLoop(pos, ctx, alive, status, files, log, online, wlNote, wlWait, hot, battery)
        }
    }

    // Play state machine: advances one step each time something it waits on changes.
    LaunchedEffect(
        playing.value, installed.value, alive.value, status.value != null, tunnel.value.on,
        busy.value, ask.value, publicAsk.value, error.value
    ) {
        // Stopping clears the step, so the next Play starts from the first step that isn't done.
        if (!playing.value) { playStep.value = ""; return@LaunchedEffect }
        if (error.value.isNotEmpty()) { playing.value = false; return@LaunchedEffect }
        // Returning here leaves playing on; because busy, ask and publicAsk are keys, the machine
        // steps again once they clear.
        if (busy.value.isNotEmpty() || ask.value != null || publicAsk.value) return@LaunchedEffect
        when {
            // Without an accepted EULA, Play stops without doing anything.
            !eula.value -> playing.value = false
            !installed.value -> {
                // The first pass starts the install. When busy clears or the data dialog is
                // dismissed and installed is still false, the step already reads "install", so
                // playing stops instead of installing again.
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
                // The step check keeps a second start from being sent while alive is still false
                // after the first one.
                if (playStep.value != "start") {
                    playStep.value = "start"
                    startServer(ctx, log, online, fixHidden, testResult, ram)
                }
            }
            // Keyed on status != null, so the machine runs again as soon as the first status
            // arrives.
            status.value == null -> return@LaunchedEffect // wait for server ready
            tunnel.value.on -> playing.value = false // done
            else -> {
                if (playStep.value != "public") {
                    playStep.value = "public"
                    // Going public needs an open gate and an OK host check. On a metered network
                    // it asks first, with the saver checkbox preset to on only when the saver is
                    // currently off.
                    if (acct.value.gate.allowed && hostCheck == DataLogic.HostCheck.OK) {
                        if (net.value.metered) {
                            saverWithPublic.value = !saver.value
                            publicAsk.value = true
                        } else {
                            // Starting the tunnel changes tunnel.on, which reruns the machine into
                            // the "done" branch.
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
    // Waits 45 s from entering "start" for alive to become true. Once alive has been seen,
    // sawAlive skips the wait, so if alive later drops during "start", playing stops at once with
    // the error. Any change of alive cancels a pending wait.
    LaunchedEffect(playing.value, playStep.value, alive.value) {
        if (!playing.value || playStep.value != "start") {
            sawAlive.value = false
            return@LaunchedEffect
        }
        if (alive.value) {
            sawAlive.value = true
            return@LaunchedEffect
        }
        if (!sawAlive.value) delay(45_000)
        if (!alive.value) {
            playing.value = false
            error.value = t("The server stopped before it was ready. Open the console (More) to see why, or try again.")
        }
    }
    // 1,200,000 ms is 20 minutes; turning playing off and on again starts the timer over.
    LaunchedEffect(playing.value) { if (playing.value) { delay(1_200_000); playing.value = false } }

    LaunchedEffect(tunnel.value.on) {
        if (!tunnel.value.on) {
            // A join test result is dropped whenever the tunnel goes off.
            testResult.value = null
        }
    }

    // Computed once per App composition from RAM, cores, usable bytes in filesDir and the SDK
    // level.
    val report = remember { PhoneCheck.check(device.ramMb, device.cores, ctx.filesDir.usableSpace, Build.VERSION.SDK_INT) }

    // While the Players screen is open, reread the whitelist every 2s.
    LaunchedEffect(screen.value == "players") {
        while (screen.value == "players") {
            val (names, on) = withContext(Dispatchers.IO) {
                Whitelist.names(runCatching { File(files.server, "whitelist.json").readText() }.getOrDefault("")) to
                    Whitelist.isOn(ServerProps.read(File(files.server, "server.properties")))
            }
            wlNames.value = names
            wlOn.value = on
            delay(2000)
        }
    }

    LaunchedEffect(wlWait.value) {
        if (!wlWait.value) return@LaunchedEffect
        // Gives the server 7 s to answer a whitelist command. If wlWait is cleared sooner, the key
        // change cancels this wait and no note is shown.
        delay(7000)
        if (wlWait.value) {
            wlWait.value = false
            wlNote.value = t("The server didn't answer. It may still be starting, or it did not understand the command. Check the Console under More.") to false
        }
    }

    LaunchedEffect(wlNote.value) {
        // Each new note changes the key and restarts the 15 s timer.
        if (wlNote.value != null) {
            delay(15000)
            wlNote.value = null
        }
    }

    val homeScroll = rememberScrollState()
    val moreScroll = rememberScrollState()

    // Enabled only away from home, so Back on home falls through to the system's default handling.
    BackHandler(screen.value != "home") { screen.value = "home" }

    // A bottom IME inset above zero is taken to mean the keyboard is showing.
    val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Bottom navigation, hidden while the keyboard is open.
    val navShown = TABS.contains(screen.value) && !keyboardOpen

    Column(Modifier.fillMaxSize()) {
        // While the nav bar is shown, the content box consumes the navigation-bar inset, so the
        // screens inside don't pad for it as well.
        Box(Modifier.weight(1f).then(if (navShown) Modifier.consumeWindowInsets(WindowInsets.navigationBars) else Modifier)) {
            // Opening a screen other than home slides it in from the right by an eighth of the
            // width while the old one fades in 140 ms; returning home fades home in while the
            // leaving screen slides out to the right and fades.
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
                AppScreenContent(
                    target, files, scope, tunnel, ctx, moreScroll, homeScroll, alive, screen, error, busy, log, online,
                    fixHidden, testResult, ram, bedrock, status, wlNames, wlOn, wlNote, wlWait, version, prefs, installed,
                    type, showVersions, versions, detectedRamMb, recommendedRamMb, ramSteps, maxRamMb, net, usage, eula,
                    installedType, pickVersion, limitMb, device, setupOpen, ask, deleteAsk, saver, acct, identityOpen,
                    updater, report, playing, playStep, hot, battery, hostCheck, saverWithPublic, publicAsk, inviteCopied,
                    editingName, nameInput, claiming, testing,
                )
            }
        }
        if (navShown) {
            // Fabric servers label the tab "Mods"; every other type shows "Plugins".
            val pluginsLabel = if (type.value == "fabric") "Mods" else "Plugins"
            VpNavBar(screen.value, pluginsLabel) { screen.value = it }
        }
    }

    // Dismissing clears ask, which is a key of the play machine, so it moves on or stops.
    ask.value?.let { DataAskDialog(it) { ask.value = null } }

    // Destructive (removes the world and the user's plugins), so it's
    // behind a confirm.
    if (deleteAsk.value) {
        // Remembered only while the dialog is shown, so the backup list is read again each time it
        // opens.
        val hasBackup = remember { Backups.list(files.backups).isNotEmpty() }
        AlertDialog(
            onDismissRequest = { deleteAsk.value = false },
            confirmButton = { TextButton({
                deleteAsk.value = false
                // The dialog is closed before the delete is launched, and the delete then runs off
                // the main thread.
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
                    // Order matters: the saver is written to Prefs and the server properties
                    // first, so the restart with forcePublic brings the server back with the saver
                    // settings and the tunnel up.
                    applySaver(prefs, saver, installed, files, device, true)
                    askBatteryOptimization(ctx)
                    restart(scope, ctx, alive, tunnel, error, busy, log, online, fixHidden, testResult, ram, bedrock, true)
                } else makePublic(ctx, acct, bedrock)
            }) { Text("Use mobile data") } },
        dismissButton = { TextButton({
            publicAsk.value = false
            // Only this button opens Wi-Fi settings; tapping outside the dialog just closes it.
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

/**
 * Deletes filesDir/server if it exists and returns true only when it no longer exists afterwards;
 * any exception gives false.
 */
private fun gone(context: Context): Boolean = runCatching {
    File(context.filesDir, "server").takeIf { it.exists() }?.deleteRecursively()
    !File(context.filesDir, "server").exists()
}.getOrDefault(false)

private fun installMb(
    prefs: Prefs,
    files: Files,
    installed: MutableState<Boolean>,
    type: MutableState<String>,
    installedType: MutableState<String>,
    version: MutableState<String>,
    bedrock: MutableState<Boolean>,
): Int {
    // An empty saved version never counts as the same, so it falls through to a full estimate.
    val sameAsInstalled = installed.value
            && type.value == installedType.value
            && prefs.version.isNotEmpty()
            && prefs.version == version.value
    return if (sameAsInstalled) {
        // Same server: 25 MB when Bedrock is wanted but its files aren't complete, otherwise 0.
        // Anything else, such as another type or version, uses DataLogic's estimate.
        if (bedrock.value && !files.bedrockComplete) 25 else 0
    } else {
        val fabric = type.value == "fabric"
        DataLogic.installEstimateMb(fabric, bedrock.value)
    }
}

private fun install(
    scope: CoroutineScope,
    context: Context,
    files: Files,
    error: MutableState<String>,
    prefs: Prefs,
    device: Tuning.Device,
    busy: MutableState<String>,
    type: MutableState<String>,
    version: MutableState<String>,
    bedrock: MutableState<Boolean>,
    pickVersion: MutableState<String>,
    installedType: MutableState<String>,
    installed: MutableState<Boolean>,
    setupOpen: MutableState<Boolean>,
) = scope.launch {
    // A leftover error is cleared first, since the play machine stops on any error.
    error.value = ""
    TunnelService.endSleep(context)
    // Used as an out-parameter that installServer fills with a Bedrock warning while the install
    // itself still succeeds.
    val bedrockWarn = Ref.ObjectRef<String?>()
    try {
        withContext(Dispatchers.IO) { installServer(
            files, context, prefs, bedrockWarn, device,
            busy, type, version, bedrock, pickVersion,
        ) }
        // Reached only when installServer returns without throwing; the type is read back from
        // disk.
        installedType.value = files.type
        installed.value = true
        setupOpen.value = false
        bedrockWarn.element?.let { error.value = t(
            "The server is ready, but Bedrock support couldn't be added: {detail} " +
                "Java players can still join. Open Setup and install again to retry.", "detail" to it,
        ) }
    } catch (e: Exception) {
        // An exception with no message falls back to its toString.
        error.value = e.message ?: e.toString()
    }
    // Runs after both success and failure, so the play machine sees busy clear and moves on.
    busy.value = ""
}

internal fun deleteServer(
    scope: CoroutineScope,
    files: Files,
    prefs: Prefs,
    error: MutableState<String>,
    context: Context,
    installed: MutableState<Boolean>,
    version: MutableState<String>,
    installedType: MutableState<String>,
    setupOpen: MutableState<Boolean>,
    status: MutableState<JSONObject?>,
    log: MutableState<List<String>>,
    pickVersion: MutableState<String>,
) = scope.launch {
    error.value = ""
    // The file work runs on the IO dispatcher; the result says whether the server is gone.
    val ok = withContext(Dispatchers.IO) { deleteServerGone(context) }
    if (ok) {
        installed.value = false
        version.value = ""
        // Read from disk after the delete, not carried over from before it.
        installedType.value = files.type
        setupOpen.value = true
        status.value = null
        log.value = emptyList()
        // back to the remembered default version
        pickVersion.value = prefs.version
    } else {
        error.value = t("Couldn't delete the server files. Try again.")
    }
}

internal fun startServer(
    context: Context,
    log: MutableState<List<String>>,
    online: MutableState<List<String>>,
    fixHidden: MutableState<String>,
    testResult: MutableState<Pair<String, Boolean>?>,
    ram: MutableFloatState,
) {
    // Clears the previous run's log, players, dismissed fix and join test before sending start.
    log.value = emptyList()
    online.value = emptyList()
    fixHidden.value = ""
    testResult.value = null
    // The RAM extra is the slider's value in MB as a whole number.
    ServerService.send(context, "start") { putExtra("ram", ram.floatValue.toInt()) }
}

internal fun installWithData(
    prefs: Prefs,
    files: Files,
    installed: MutableState<Boolean>,
    type: MutableState<String>,
    installedType: MutableState<String>,
    version: MutableState<String>,
    bedrock: MutableState<Boolean>,
    limitMb: MutableIntState,
    meter: State<DataMeter.Net>,
    usage: State<DataMeter.Usage>,
    scope: CoroutineScope,
    context: Context,
    error: MutableState<String>,
    device: Tuning.Device,
    busy: MutableState<String>,
    pickVersion: MutableState<String>,
    setupOpen: MutableState<Boolean>,
    pendingData: MutableState<DataAsk?>,
) {
    // Zero means nothing needs downloading, so the install starts without asking.
    val estimate = installMb(prefs, files, installed, type, installedType, version, bedrock)
    // The lambda that runs install is handed to downloadAsk; a null result means no question is
    // needed.
    val ask = if (estimate > 0) downloadAsk(
        limitMb.intValue,
        meter.value.metered,
        usage.value.mobile,
        "Setting up your server",
        estimate,
    ) { install(scope, context, files, error, prefs, device, busy, type, version, bedrock,
        pickVersion, installedType, installed, setupOpen) } else null
    if (ask == null) {
        install(scope, context, files, error, prefs, device, busy, type, version, bedrock,
            pickVersion, installedType, installed, setupOpen)
    } else {
        // Stored for DataAskDialog in App; the play machine waits while it is set.
        pendingData.value = ask
    }
}

internal fun askBatteryOptimization(context: Context) {
    val pm = context.getSystemService(PowerManager::class.java)
    // The system dialog is opened only when the app isn't already exempt from battery
    // optimizations.
    if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
        context.startActivity(Intent(
            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ))
    }
}

internal fun makePublic(context: Context, account: State<AccountState>, bedrock: MutableState<Boolean>) {
    // Does nothing while the gate is closed, even when called from the dialog.
    if (!account.value.gate.allowed) return
    askBatteryOptimization(context)
    TunnelService.send(context, "start") {
        // The Bedrock choice is sent with the start command.
        putExtra("bedrock", bedrock.value)
    }
}

internal fun applySaver(
    prefs: Prefs, saver: MutableState<Boolean>, installed: MutableState<Boolean>,
    files: Files, device: Tuning.Device, on: Boolean,
) {
    // State and Prefs change even when the server properties can't be rewritten.
    saver.value = on
    prefs.dataSaver = on
    // failures to rewrite the server properties are ignored
    if (installed.value) runCatching {
        val plan = Tuning.resolve(prefs.profile, device)
        Tuning.applyProps(files.server, plan, on)
    }
}

// Stop the server and start it again, bringing the tunnel back up if it
// was on. forcePublic brings the tunnel up even when it was off.
internal fun restart(
    scope: CoroutineScope, ctx: Context,
    running: MutableState<Boolean>, tunnel: State<TunnelState>,
    err: MutableState<String>, busy: MutableState<String>,
    log: MutableState<List<String>>, online: MutableState<List<String>>,
    fixDismissed: MutableState<String>,
    test: MutableState<Pair<String, Boolean>?>,
    ram: MutableFloatState, bedrock: MutableState<Boolean>,
    forcePublic: Boolean = false
) = scope.launch {
    // Does nothing when the server isn't running. Whether to bring the tunnel back is captured
    // before the stop, since stopping may bring the tunnel down.
    if (!running.value) return@launch
    val wasOnline = tunnel.value.on || forcePublic
    err.value = ""; busy.value = "Restarting…"
    ServerService.send(ctx, "stop")
    // Waits on the IO dispatcher until the server has stopped, then pauses 500 ms before starting
    // again.
    withContext(Dispatchers.IO) { ServerService.awaitStopped(ctx) }
    delay(500)
    startServer(ctx, log, online, fixDismissed, test, ram)
    if (wasOnline) {
        withContext(Dispatchers.IO) {
            // The tunnel is started only after the new server answers a ping.
            waitForServerPing(ctx)
        }
        TunnelService.send(ctx, "start") {
            putExtra("bedrock", bedrock.value)
        }
    }
    // busy is cleared only at the end, so the play machine waits for the whole restart.
    busy.value = ""
}

// An auto-fix button was tapped: apply it for real, then explain it.
internal fun applyFix(
    prefs: Prefs, recommendedMb: Int,
    fixDismissed: MutableState<String>,
    ram: MutableFloatState,
    installed: MutableState<Boolean>, files: Files,
    device: Tuning.Device, saver: MutableState<Boolean>,
    running: MutableState<Boolean>, scope: CoroutineScope, ctx: Context,
    tunnel: State<TunnelState>, err: MutableState<String>,
    busy: MutableState<String>, log: MutableState<List<String>>,
    online: MutableState<List<String>>,
    test: MutableState<Pair<String, Boolean>?>,
    bedrock: MutableState<Boolean>, tab: MutableState<String>, fix: Fixes.Fix
) {
    // Records the fix kind so its banner is hidden; startServer resets this to "" when it runs.
    fixDismissed.value = fix.kind.name
    when (fix.kind) {
        Fixes.Kind.OUT_OF_MEMORY -> {
            prefs.profile = "low"
            // Switches to the low profile and lowers the RAM from the current slider value toward
            // the recommendation, saving both to the slider and to Prefs.
            val newRam = Fixes.lowerRam(ram.floatValue.toInt(), recommendedMb)
            ram.floatValue = newRam.toFloat(); prefs.ramMb = newRam
            if (installed.value) runCatching {
                Tuning.applyProps(files.server, Tuning.resolve("low", device), saver.value)
            }
            // A running server is restarted with the new settings; a stopped one is just started.
            if (running.value) restart(scope, ctx, running, tunnel, err, busy, log,
                online, fixDismissed, test, ram, bedrock) else startServer(ctx, log, online, fixDismissed, test, ram)
        }
        Fixes.Kind.PORT_IN_USE ->
            if (running.value) restart(scope, ctx, running, tunnel, err, busy, log,
                online, fixDismissed, test, ram, bedrock) else startServer(ctx, log, online, fixDismissed, test, ram)
        // Disk-full and broken-world fixes only switch the tab.
        Fixes.Kind.DISK_FULL -> tab.value = "files"
        Fixes.Kind.WORLD_BROKEN -> tab.value = "backups"
    }
}

// Diagnose a typed address from this device's own network, with a verdict.
internal fun testAddress(
    scope: CoroutineScope,
    testing: MutableState<Boolean>, test: MutableState<Pair<String, Boolean>?>,
    host: String, port: Int
) = scope.launch {
    // Clears the old result first so the screen shows the test in progress; the network test runs
    // on the IO dispatcher.
    testing.value = true; test.value = null
    val result = withContext(Dispatchers.IO) { AddressTest.run(host, port) }
    test.value = AddressTest.explain(result)
    testing.value = false
}

// Clear the error and the join test, and dismiss onboarding.
internal fun play(
    error: MutableState<String>, playStep: MutableState<String>,
    playing: MutableState<Boolean>
) {
    // Setting playing to true starts the play machine in App from the first step that isn't done.
    error.value = ""; playStep.value = ""; playing.value = true
}

@Composable
internal fun FlowRowChips(options: List<String>, value: String, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lays out three chips per row; for example, 7 options make rows of 3, 3 and 1.
        options.chunked(3).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEach { o ->
                    val sel = o == value
                    // Marks the chip that equals value as selected with gold and black weight; a
                    // value not in options leaves every chip unselected.
                    Box(
                        Modifier
                            .border(2.dp, VP.ink)
                            .background(if (sel) VP.gold else VP.card)
                            .clickable { onPick(o) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(o, fontSize = 13.sp, color = VP.ink, fontWeight = if (sel) FontWeight.Black else FontWeight.Normal)
                    }
                }
            }
        }
    }
}

internal fun copy(ctx: Context, text: String) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    // Replaces the current clipboard with the text under a fixed label.
    cm.setPrimaryClip(ClipData.newPlainText("TalreDor address", text))
}

internal fun share(ctx: Context, message: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, message)
    ctx.startActivity(
        Intent.createChooser(send, t("Share server address"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Reads new, color-stripped lines from [path] starting at byte [from]; returns them with the next offset. */
internal fun tail(
    path: String,
    from: Long,
): Pair<List<String>, Long> {
    val f = File(path)
    // A missing file returns offset 0, so reading starts from the beginning once the file appears.
    if (!f.isFile) return emptyList<String>() to 0L
    val len = f.length()
    // A file shorter than the saved offset is read again from 0; for example, a file cut to 500
    // bytes with from = 2000 starts at 0.
    val start = if (len < from) 0L else from
    // read at most the last 256000 bytes per call
    val readFrom = if (len - start > 256_000) len - 256_000 else start
    // Nothing new: the offset stays where it is.
    if (len == readFrom) return emptyList<String>() to readFrom
    RandomAccessFile(f, "r").use { raf ->
        raf.seek(readFrom)
        // The size fits in an Int because it is capped at 256,000 bytes.
        val buf = ByteArray((len - readFrom).toInt())
        raf.readFully(buf)
        // cut at the last complete line so a partial tail is left for the next call
        val text = String(buf, Charsets.UTF_8)
        val cut = text.lastIndexOf('\n')
        // No newline yet, so the offset doesn't move and the same bytes are read again next time.
        if (cut < 0) return emptyList<String>() to readFrom
        val lines =
            text.substring(0, cut).split('\n').map { it.replace(Regex("\u001B\\[[;\\d]*m"), "") }
        // The offset moves past the last newline by the UTF-8 byte length of the text up to it, so
        // the partial last line starts the next read.
        val consumed = text.substring(0, cut + 1).toByteArray(Charsets.UTF_8).size
        return lines to readFrom + consumed
    }
}
