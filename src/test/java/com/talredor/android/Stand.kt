package com.talredor.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.talredor.stubs.Services
import com.talredor.stubs.Web
import kotlin.jvm.internal.Ref
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// Test helpers: the app's context, waiting in real time while Android's part runs, and an
// installed server.

internal val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Waits for [cond], delivering started services and running the main looper meanwhile. */
internal fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) {
        Services.deliver()
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(100)
    }
    fail("timed out waiting for $what")
}

/** Waits until [text] shows on the screen or in a dialog, delivering started services meanwhile. */
internal fun ComposeTestRule.shows(text: String) = waitUntil(30_000) {
    Services.deliver()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Installs Paper [version] as the app's install step does, from the stand-in downloads. */
internal fun installPaper(version: String = "1.21.4"): Files {
    Web.start()
    val files = Files(ctx)
    val prefs = Prefs(ctx).apply { this.version = version; eula = true }
    installServer(files, ctx, prefs, Ref.ObjectRef(), deviceOf(ctx), mutableStateOf(""), mutableStateOf("paper"),
        mutableStateOf(""), mutableStateOf(false), mutableStateOf(version))
    return files
}

/** Starts the installed game through ServerService and waits until it is up. */
internal fun startGame(files: Files) {
    ServerService.send(ctx, "start") { putExtra("ram", 1024) }
    waitFor("the game to start") { ServerService.isAlive(ctx) && "Done (" in files.log.readText() && pingLocalJson() != null }
}

internal fun stopGame() {
    ServerService.send(ctx, "stop")
    waitFor("the game to stop") { !ServerService.isAlive(ctx) }
    Services.deliver()
    Services.stopAll()
}

/**
 * Begins behind the account gate, as a member whose verdict the app holds from an earlier check
 * (AppAccount's saved session and last good answer) while the accounts service is down: the app's
 * own offline rule lets it host. Call it before anything reads the account.
 */
internal fun behindTheGate() {
    Web.start()
    Web.accountsUp = false
    ctx.getSharedPreferences("talredor_account", Context.MODE_PRIVATE).edit().putString("session", "held")
        .putBoolean("good_member", true).putLong("good_at", System.currentTimeMillis()).commit()
}

/** Android's connectivity: the default network becomes mobile data or Wi-Fi. */
internal fun network(metered: Boolean) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(if (metered) NetworkCapabilities.TRANSPORT_CELLULAR else NetworkCapabilities.TRANSPORT_WIFI)
    if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}

/** Opens the app as its launcher would, on the stand-ins. */
internal fun launchApp(): androidx.test.core.app.ActivityScenario<MainActivity> {
    Web.start()
    return androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
}
