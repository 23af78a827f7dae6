package com.talredor.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File
import java.io.Writer
import kotlin.concurrent.thread
import kotlinx.coroutines.delay

/**
 * The game as a foreground service: runs the server jar on the phone's Java runtime, with its
 * console in [Files.log] and its input kept for commands, and the automatic backups beside it.
 *
 * The UI talks to it through explicit intents: start (+ "ram" MB), stop, sleep, command
 * (+ "line") and backup.
 */
class ServerService : Service() {

    companion object {
        @Volatile private var proc: Process? = null
        @Volatile private var console: Writer? = null

        fun send(ctx: Context, action: String, extras: Intent.() -> Unit = {}) {
            val i = Intent(ctx, ServerService::class.java).setAction(action).apply(extras)
            // Only a start has to promise a foreground notification.
            if (action == "start") ctx.startForegroundService(i) else ctx.startService(i)
        }

        /** Whether the game's process is running. */
        fun isAlive(ctx: Context): Boolean = proc?.isAlive == true

        /** Returns once the game's process has ended. */
        suspend fun awaitStopped(ctx: Context) {
            while (isAlive(ctx)) delay(250)
        }

        /** The app build stamped into backups. */
        fun appBuild(ctx: Context): String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        @Synchronized
        private fun command(line: String) {
            runCatching { console?.apply { write(line + "\n"); flush() } }
        }
    }

    private var schedule: BackupSchedule? = null
    // One runner for the manual and the automatic backups, so its in-process guard covers both.
    private val runner by lazy { BackupRunner(BackupPlace.of(Files(this)), appBuild(this)) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> start(intent.getIntExtra("ram", Prefs(this).ramMb))
            "stop", "sleep" -> shutdown()
            "command" -> intent.getStringExtra("line")?.let(::command)
            "backup" -> thread(name = "vp-backup") { runner.run("manual", live = true, command = ::command) }
        }
        return START_NOT_STICKY
    }

    private fun start(ramMb: Int) {
        // startForegroundService needs a prompt startForeground, even for a repeat start.
        Notify.foreground(this, "Minecraft server is running", "Tap to open TalreDor")
        if (isAlive(this)) return
        val files = Files(this)
        val prefs = Prefs(this)
        val device = deviceOf(this)
        val level = Tuning.resolve(prefs.profile, device)
        Tuning.prepare(files.server, level, prefs.dataSaver)
        files.tmp.mkdirs()
        // Tuning's flags hold hidden literals; only its whole flags are passed on.
        val cmd = listOf(File(files.jre, "bin/java").path) +
            Tuning.jvmFlags(level, ramMb, device).filter { it.startsWith("-") } +
            listOf("-Djava.io.tmpdir=${files.tmp.path}", "-jar", files.jar.name, "nogui")
        val p = try {
            ProcessBuilder(cmd).directory(files.server).redirectErrorStream(true)
                .redirectOutput(files.log).start()
        } catch (e: Exception) {
            files.log.writeText("Couldn't start the server: ${e.message}\n")
            stopSelf()
            return
        }
        proc = p
        console = p.outputStream.bufferedWriter()
        val s = BackupSchedule(BackupPlace.of(files), runner, ::command)
        schedule = s
        s.start()
        thread(name = "vp-server") {
            p.waitFor()
            s.stop()
            if (proc === p) { proc = null; console = null }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** The backup before stop, when one is due, then the game's own stop. */
    private fun shutdown() {
        val p = proc ?: run { stopSelf(); return }
        thread(name = "vp-stop") {
            runCatching { schedule?.backupBeforeStop() }
            command("stop")
            // A game that doesn't stop within a minute is ended.
            if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly()
        }
    }
}
