package com.talredor.android

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Stop the server and start it again, bringing the tunnel back up if it
// was on. forcePublic brings the tunnel up even when it was off.
private fun restart(
    scope: CoroutineScope, ctx: Context,
    running: MutableState<Boolean>, tunnel: State<TunnelState>,
    err: MutableState<String>, busy: MutableState<String>,
    log: MutableState<List<String>>, online: MutableState<List<String>>,
    fixDismissed: MutableState<String>,
    test: MutableState<Pair<String, Boolean>?>,
    ram: MutableFloatState, bedrock: MutableState<Boolean>,
    forcePublic: Boolean = false
) = scope.launch {
    // Restart only acts on a running server; it never starts a stopped one.
    if (!running.value) return@launch
    // Read before the stop, so the tunnel comes back according to its state when the restart
    // began, not after shutdown.
    val wasOnline = tunnel.value.on || forcePublic
    err.value = ""; busy.value = "Restarting…"
    ServerService.send(ctx, "stop")
    // Block until the old server has stopped, off the main thread, so the new start cannot overlap
    // it.
    withContext(Dispatchers.IO) { ServerService.awaitStop(ctx) }
    delay(500)
    startServer(ctx, log, online, fixDismissed, test, ram)
    if (wasOnline) {
        withContext(Dispatchers.IO) {
            TunnelService.prepareTunnel(ctx)
        }
        TunnelService.send(ctx, "start") {
            putExtra("bedrock", bedrock.value)
        }
    }
    busy.value = ""
}

// An auto-fix button was tapped: apply it for real, then explain it.
private fun applyFix(
    prefs: Prefs, totalMb: Int,
    fixDismissed: MutableState<String>,
    ram: MutableFloatState,
    autoTune: MutableState<Boolean>, files: Files,
    device: Tuning.Device, publicOverride: MutableState<Boolean>,
    running: MutableState<Boolean>, scope: CoroutineScope, ctx: Context,
    tunnel: State<TunnelState>, err: MutableState<String>,
    busy: MutableState<String>, log: MutableState<List<String>>,
    online: MutableState<List<String>>,
    test: MutableState<Pair<String, Boolean>?>,
    bedrock: MutableState<Boolean>, tab: MutableState<String>, fix: Fixes.Fix
) {
    // Set before the branch, so every kind, including the tab-only ones, is recorded as dismissed.
    fixDismissed.value = fix.kind.name
    when (fix.kind) {
        Fixes.Kind.OUT_OF_MEMORY -> {
            prefs.profile = "low"
            val newRam = Fixes.lowerRam(ram.floatValue.toInt(), totalMb)
            ram.floatValue = newRam.toFloat(); prefs.ramMb = newRam
            // A failure writing the tuned properties is swallowed so the server still restarts
            // with the lowered RAM.
            if (autoTune.value) runCatching {
                Tuning.applyProps(files.server, Tuning.resolve("low", device), publicOverride.value)
            }
            // restart() returns early when stopped, so the stopped case starts the server
            // directly.
            if (running.value) restart(scope, ctx, running, tunnel, err, busy, log,
                online, fixDismissed, test, ram, bedrock) else startServer(ctx, log, online, fixDismissed, test, ram)
        }
        Fixes.Kind.PORT_IN_USE ->
            if (running.value) restart(scope, ctx, running, tunnel, err, busy, log,
                online, fixDismissed, test, ram, bedrock) else startServer(ctx, log, online, fixDismissed, test, ram)
        Fixes.Kind.DISK_FULL -> tab.value = "files"
        Fixes.Kind.WORLD_BROKEN -> tab.value = "backups"
    }
}

// Diagnose a typed address from this device's own network, with a verdict.
private fun testAddress(
    scope: CoroutineScope,
    testing: MutableState<Boolean>, test: MutableState<Pair<String, Boolean>?>,
    host: String, port: Int
) = scope.launch {
    // Clear the old verdict so a stale result is not shown while the probe runs.
    testing.value = true; test.value = null
    val result = withContext(Dispatchers.IO) { AddressTest.probe(host, port) }
    test.value = AddressTest.explain(result)
    testing.value = false
}

// Clear the error and the join test, and dismiss onboarding.
private fun play(
    err: MutableState<String>, joinTest: MutableState<String>,
    onboarded: MutableState<Boolean>
) {
    err.value = ""; joinTest.value = ""; onboarded.value = true
}
