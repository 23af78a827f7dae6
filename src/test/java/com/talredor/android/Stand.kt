package com.talredor.android

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.talredor.stubs.Services
import com.talredor.stubs.Web
import kotlin.jvm.internal.Ref
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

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

/** Opens the app as its launcher would, on the stand-ins. */
internal fun launchApp(): androidx.test.core.app.ActivityScenario<MainActivity> {
    Web.start()
    return androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
}
