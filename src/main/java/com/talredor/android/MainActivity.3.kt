package com.talredor.android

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Install work run on Dispatchers.IO; leaves a message in bedrockWarn.element
// when the server is installed but Bedrock support couldn't be added.
private fun installServer(
    files: Files,
    context: android.content.Context,
    prefs: Prefs,
    bedrockWarn: Ref.ObjectRef<String?>,
    device: Tuning.Device,
    busy: MutableState<String>,
    type: MutableState<String>,
    version: MutableState<String>,
    bedrock: MutableState<Boolean>,
    pickVersion: MutableState<String>,
) {
    // A non-null result means the server itself installed and only Bedrock failed. An install
    // failure throws instead.
    bedrockWarn.element = files.install(context, type.value, pickVersion.value, bedrock.value) { step ->
        busy.value = step
    }
    // Reached only if the install didn't throw, so the shown version changes only on success.
    version.value = pickVersion.value
    Tuning.applyProps(files.server, Tuning.resolve(prefs.profile, device), prefs.dataSaver)
}

/**
 * Reports success only when the server folder no longer exists, so an already missing folder also
 * counts. Any exception during deletion yields false.
 */
private fun gone(context: android.content.Context): Boolean = runCatching {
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
    // The install counts as already done only when a remembered version exists and matches both
    // the installed version and type. In that case the only possible download is the 25 MB Bedrock
    // add-on, and only when Bedrock is wanted but incomplete.
    val sameAsInstalled = installed.value
            && type.value == installedType.value
            && prefs.version.isNotEmpty()
            && prefs.version == version.value
    return if (sameAsInstalled) {
        if (bedrock.value && !files.bedrockComplete) 25 else 0
    } else {
        val fabric = type.value == "fabric"
        DataLogic.installEstimateMb(fabric, bedrock.value)
    }
}

private fun install(
    scope: CoroutineScope,
    context: android.content.Context,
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
    error.value = ""
    TunnelService.endSleep(context)
    val bedrockWarn = Ref.ObjectRef<String?>()
    try {
        withContext(Dispatchers.IO) { installServer(
            files, context, prefs, bedrockWarn, device,
            busy, type, version, bedrock, pickVersion,
        ) }
        // These states are set only after the IO work returns. A thrown install leaves them
        // untouched and fills error instead.
        installedType.value = files.type
        installed.value = true
        setupOpen.value = false
        // Shown through error even though the install succeeded.
        bedrockWarn.element?.let { error.value = t(
            "The server is ready, but Bedrock support couldn't be added: {detail} " +
                "Java players can still join. Open Setup and install again to retry.", "detail" to it,
        ) }
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    }
    // Runs on both success and failure, so the busy text is always cleared.
    busy.value = ""
}

private fun deleteServer(
    scope: kotlinx.coroutines.CoroutineScope,
    files: Files,
    prefs: Prefs,
    error: MutableState<String>,
    context: android.content.Context,
    installed: MutableState<Boolean>,
    version: MutableState<String>,
    installedType: MutableState<String>,
    setupOpen: MutableState<Boolean>,
    status: MutableState<JSONObject?>,
    log: MutableState<List<String>>,
    pickVersion: MutableState<String>,
) = scope.launch {
    error.value = ""
    val ok = withContext(Dispatchers.IO) { gone(context) }
    if (ok) {
        installed.value = false
        version.value = ""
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

private fun startServer(
    context: android.content.Context,
    log: MutableState<List<String>>,
    bootOk: MutableState<List<String>>,
    bootProblems: MutableState<String>,
    bootLog: MutableState<Pair<String, Boolean>?>,
    ram: MutableFloatState,
) {
    // Clears the previous run's log and boot results so they don't mix with the new start.
    log.value = emptyList()
    bootOk.value = emptyList()
    bootProblems.value = ""
    bootLog.value = null
    // The RAM amount is truncated toward zero, for example 2.9 is sent as 2.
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
    ram: MutableIntState,
    meter: State<DataMeter.Net>,
    usage: State<DataMeter.Usage>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    error: MutableState<String>,
    device: Tuning.Device,
    busy: MutableState<String>,
    pickVersion: MutableState<String>,
    setupOpen: MutableState<Boolean>,
    pendingData: MutableState<DataAsk?>,
) {
    val estimate = installMb(prefs, files, installed, type, installedType, version, bedrock)
    // No prompt is built when nothing needs downloading. downloadAsk may still return null, and
    // then the install starts at once. Otherwise the install waits in pendingData until the user
    // answers.
    val ask = if (estimate > 0) downloadAsk(
        ram.intValue,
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
        pendingData.value = ask
    }
}

private fun askBatteryOptimization(context: android.content.Context) {
    val pm = context.getSystemService(PowerManager::class.java)
    if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
        context.startActivity(Intent(
            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ))
    }
}

internal fun makePublic(context: android.content.Context, account: State<AccountState>, bedrock: MutableState<Boolean>) {
    // Without account permission, neither the battery prompt nor the tunnel starts.
    if (!account.value.gate.allowed) return
    askBatteryOptimization(context)
    TunnelService.send(context, "start") {
        putExtra("bedrock", bedrock.value)
    }
}

internal fun applySaver(
    prefs: Prefs, saver: MutableState<Boolean>, installed: MutableState<Boolean>,
    files: Files, device: Tuning.Device, on: Boolean,
) {
    // The setting is kept even if rewriting the properties fails, and properties are rewritten
    // only for an installed server.
    saver.value = on
    prefs.dataSaver = on
    // failures to rewrite the server properties are ignored
    if (installed.value) runCatching {
        val plan = Tuning.resolve(prefs.profile, device)
        Tuning.applyProps(files.server, plan, on)
    }
}
