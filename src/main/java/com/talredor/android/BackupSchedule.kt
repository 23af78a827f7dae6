package com.talredor.android

import java.io.File
import kotlin.concurrent.thread

/**
 * Runs the two automatic backup triggers and nothing else: the periodic backup, and the backup
 * taken when the server stops.
 *
 * Whether the server is up is read from [place.log]: the server prints "Done (...)!" once it has
 * started. The backups themselves are left to [runner].
 */
class BackupSchedule(
    private val place: BackupPlace,
    private val runner: BackupRunner,
    private val command: (String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** True once the server log has said the world loaded. */
    @Volatile var ready = false
        internal set

    /**
     * Volatile so the backup thread sees stop(). The thread still finishes its current sleep and
     * tick first.
     */
    @Volatile private var stopped = false

    /** Watches for readiness and then for the interval, on one daemon thread. */
    fun start() {
        // A daemon thread, so it does not keep the process alive.
        thread(name = "vp-backups", isDaemon = true) {
            while (!stopped) {
                // Sleeps before checking: every 5 s until ready, then every 60 s.
                Thread.sleep(if (ready) CHECK_MS else READY_CHECK_MS)
                if (!ready) {
                    ready = serverReady(place.log)
                    continue  // never back up against a server that has not loaded its worlds yet
                }
                // A throwing tick is swallowed, so the loop keeps running.
                runCatching { tick() }
            }
        }
    }

    fun stop() {
        stopped = true
    }

    /**
     * One pass over the interval trigger. Backs up only when the interval has elapsed, auto is on,
     * nothing is running, and the world has changed since the newest backup.
     */
    fun tick() {
        val s = runner.settings()
        if (!s.auto) return
        if (runner.isBusy()) return
        val last = runner.lastBackupAt()
        // Example: intervalMin 30 gives 1,800,000 ms. With no backup, last is 0 and this check
        // always passes.
        if (now() - last < s.intervalMin * 60_000L) return
        if (!worthIt(last)) return
        runner.run("auto", live = true, command = command)
    }

    /**
     * The backup taken as the server stops. Skipped when auto is off, something is running, a
     * backup was made moments ago, or nothing has changed.
     */
    fun backupBeforeStop() {
        if (!ready) return  // a server that never loaded has nothing worth saving
        val s = runner.settings()
        if (!s.auto) return
        if (runner.isBusy()) return
        // A backup made moments ago is the backup: taking another copies the same world again.
        val last = runner.lastBackupAt()
        // RECENT_MS is two minutes.
        if (now() - last < RECENT_MS) return
        if (!worthIt(last)) return
        runner.run("stop", live = true, command = command)
    }

    /**
     * Whether the world has changed since [last], so unchanged worlds do not pile up identical
     * copies. With no backup yet, it always is.
     */
    private fun worthIt(last: Long): Boolean =
        last == 0L || Backups.worldChangedSince(place.server, last + NAME_SLACK_MS)

    companion object {
        // Matches a line such as "Done (3.2s)!".
        private val DONE = Regex("""Done \([^)]*\)!""")

        private const val CHECK_MS = 60_000L
        private const val READY_CHECK_MS = 5_000L

        /** Stopping twice in quick succession does not take two backups. */
        private const val RECENT_MS = 120_000L

        /** Slack added to the newest backup's time before looking for changes made after it. */
        private const val NAME_SLACK_MS = 1_000L

        /** Whether [log] has printed the line that means the server is up. */
        fun serverReady(log: File): Boolean = DONE.containsMatchIn(BackupRunner.readFrom(log, 0))
    }
}
