package com.talredor.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Self-update: reads the release manifests from the trusted feeds, downloads the newer APK with
 * its size and hash checked, makes sure it is this same app, and hands it to Android's package
 * installer.
 */
object Updater {
    private const val STATUS_ACTION = "com.talredor.android.UPDATE_STATUS"

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun installedName(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: BuildConfig.VERSION_NAME

    fun installedCode(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrNull()
            ?.takeIf { it > 0 } ?: BuildConfig.VERSION_CODE.toLong()

    fun metered(ctx: Context): Boolean {
        DataMeter.init(ctx)
        return DataMeter.net.value.metered
    }

    fun dismiss() { _state.value = UpdateState.Idle }

    /** At most one check per interval unless [force]; a quiet check that finds nothing stays quiet. */
    fun check(ctx: Context, force: Boolean = false) {
        val s = _state.value
        if (s is UpdateState.Checking || s is UpdateState.Downloading || s is UpdateState.Installing) return
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        if (!UpdateLogic.shouldCheck(now, prefs.lastUpdateCheck, force)) return
        prefs.lastUpdateCheck = now
        _state.value = UpdateState.Checking
        val app = ctx.applicationContext
        scope.launch {
            val found = UpdateLogic.MANIFEST_URLS.mapNotNull { url ->
                runCatching { UpdateLogic.parse(Setup.get(url), url) }.getOrNull()
            }
            val m = UpdateLogic.newest(found)
            _state.value = when {
                m != null && UpdateLogic.isNewer(m, installedCode(app)) -> UpdateState.Available(m)
                !force -> UpdateState.Idle
                found.isEmpty() -> UpdateState.Failed(t("Couldn't check for updates. Try again later."), null)
                else -> UpdateState.UpToDate
            }
        }
    }

    /** Downloads and installs the offered release, first asking for the install permission if needed. */
    fun install(ctx: Context) {
        val m = when (val s = _state.value) {
            is UpdateState.Available -> s.m
            is UpdateState.NeedsPermission -> s.m
            is UpdateState.Failed -> s.m
            else -> null
        } ?: return
        val app = ctx.applicationContext
        if (!app.packageManager.canRequestPackageInstalls()) {
            _state.value = UpdateState.NeedsPermission(m)
            runCatching {
                app.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        _state.value = UpdateState.Downloading(m, 0)
        scope.launch {
            _state.value = try {
                // The server is saved and stopped first, as the banner says.
                if (ServerService.isAlive(app)) {
                    ServerService.send(app, "stop")
                    ServerService.awaitStopped(app)
                }
                val apk = File(app.cacheDir, "update.apk")
                Setup.download(m.url, apk, m.sha256, "TalreDor ${m.versionName}", { text ->
                    Regex("""(\d+)%$""").find(text)?.let { _state.value = UpdateState.Downloading(m, it.groupValues[1].toInt()) }
                })
                if (apk.length() != m.size) throw IllegalStateException(t("The update download was damaged. Try again."))
                if (!sameApp(app, apk)) throw IllegalStateException(t("That update isn't signed like this app, so it wasn't installed."))
                commit(app, apk)
                UpdateState.Installing(m, t("Installing TalreDor {version}…", "version" to m.versionName))
            } catch (e: Exception) {
                UpdateState.Failed(e.message ?: t("The update failed."), m)
            }
        }
    }

    private fun certs(signers: Array<android.content.pm.Signature>?): Set<String> =
        signers.orEmpty().map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()

    private fun sameApp(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        return UpdateLogic.sameApp(ctx.packageName, archive?.packageName,
            certs(installed.signingInfo?.apkContentsSigners), certs(archive?.signingInfo?.apkContentsSigners))
    }

    private fun commit(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; session.fsync(out) }
            ctx.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                        // Android asks the user to confirm the update.
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> (i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
                            ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        PackageInstaller.STATUS_SUCCESS -> c.unregisterReceiver(this)
                        else -> {
                            c.unregisterReceiver(this)
                            val m = (_state.value as? UpdateState.Installing)?.m
                            _state.value = UpdateState.Failed(i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: t("The update failed."), m)
                        }
                    }
                }
            }, IntentFilter(STATUS_ACTION), Context.RECEIVER_NOT_EXPORTED)
            session.commit(PendingIntent.getBroadcast(ctx, 0, Intent(STATUS_ACTION).setPackage(ctx.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
        }
    }
}
