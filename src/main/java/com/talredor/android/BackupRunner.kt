package com.talredor.android

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Persisted backup settings and state, and the operations themselves. Settings and the current
 * job live in small JSON files in the backups directory rather than in memory, so anything that
 * reads those files sees the same state. This class uses only file I/O, a clock and callbacks.
 *
 * A live backup turns world saving off through the server's console and asks for a flush, then
 * waits for the log to report the save before the world is copied. Saving is turned back on
 * afterwards.
 */
class BackupRunner(
    private val place: BackupPlace,
    private val appBuild: String,
    private val now: () -> Long = System::currentTimeMillis,
    private val saveWaitMs: Long = SAVE_WAIT_MS,
) {
    /** Set while this process is inside a backup or restore, so only one ever runs. */
    private val inThisProcess = AtomicBoolean(false)

    /**
     * These are getters, so each use builds the File from the current place.backups rather than a
     * cached one.
     */
    val dir: File get() = place.backups
    private val settingsFile: File get() = File(dir, "settings.json")
    private val statusFile: File get() = File(dir, "status.json")

    // region settings and status ----------------------------------------------------------------

    fun settings(): BackupSettings =
        BackupSettings.parse(runCatching { settingsFile.readText() }.getOrNull())

    /** Persists settings and applies a changed rotation right away, rather than at the next backup. */
    fun saveSettings(s: BackupSettings) {
        dir.mkdirs()
        settingsFile.writeText(s.toJson())
        // Trims existing backups to the new count immediately; run also applies it after each
        // backup.
        Backups.applyRetention(dir, s.keep)
    }

    /** The persisted current-job state. */
    fun status(): BackupStatus = BackupStatus.parse(runCatching { statusFile.readText() }.getOrNull())

    /**
     * True while a backup or restore owns the world: either this process is running one, or the
     * stored state says a job is still active.
     */
    fun isBusy(): Boolean = inThisProcess.get() || status().isActive(now())

    /**
     * When the newest backup was made, in milliseconds, or 0 when there is none. Restore safety
     * backups are excluded, so restoring does not reset the auto-backup timer.
     */
    fun lastBackupAt(): Long = Backups.list(dir).firstOrNull { it.reason != "before-restore" }?.createdAt ?: 0L

    /**
     * Writes a temp file and renames it over status.json, so a reader sees the old or the new
     * state rather than a partial file.
     */
    private fun write(s: BackupStatus) {
        dir.mkdirs()
        val tmp = File(dir, "${statusFile.name}.tmp")
        tmp.writeText(s.copy(updatedAt = now()).toJson())
        // File.renameTo can return false, for example where the target already exists on some
        // platforms. The fallback copies the text over directly, which is not atomic.
        if (!tmp.renameTo(statusFile)) {
            statusFile.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /**
     * The error code comes from a BackupException when there is one, otherwise it is "failed". A
     * null message gets a generic one.
     */
    private fun failure(reason: String, e: Exception): BackupStatus = BackupStatus(
        running = false, reason = reason, phase = "failed",
        error = e.message ?: "The backup failed.", code = (e as? BackupException)?.code ?: "failed",
        finishedAt = now(), updatedAt = now(),
    )

    /** A progress reporter that writes at most every 250 ms, always including the first and last step. */
    private fun throttled(reason: String): (String, Long, Long) -> Unit {
        // Starting at 0 means the first call always passes the time test against a wall clock.
        // Example: calls at t=1000 (done 0), 1100 and 1260 write at 1000 and 1260. The call with
        // done equal to total always writes, and with total 0 every call writes.
        var last = 0L
        return { phase, done, total ->
            val t = now()
            if (done == 0L || done >= total || t - last >= 250) {
                last = t
                write(BackupStatus(running = true, reason = reason, phase = phase, done = done, total = total))
            }
        }
    }

    // endregion

    // region operations -------------------------------------------------------------------------

    /**
     * Creates a backup and returns the resulting status. Refuses to start when another backup or
     * restore is in flight. [command] sends a line to the server console.
     */
    fun run(reason: String, live: Boolean, command: (String) -> Unit = {}): BackupStatus {
        // The in-process flag is claimed before the file check, so two threads here cannot both
        // pass it. The file check then catches a job recorded in status.json that this instance
        // did not start. Each refusal must release the flag.
        if (!inThisProcess.compareAndSet(false, true)) {
            return BackupStatus(error = "A backup or restore is already running.", code = "busy")
        }
        if (status().isActive(now())) {
            inThisProcess.set(false)
            return BackupStatus(error = "A backup or restore is already running.", code = "busy")
        }
        // Set before the console commands, so save-on is sent in finally even when one of them
        // throws.
        var saveOff = false
        try {
            write(BackupStatus(running = true, reason = reason, phase = "starting"))
            if (live) {
                saveOff = true
                // Start from now: everything printed before anything was asked is not evidence.
                val mark = place.log.length()
                command("save-off")
                command("save-all flush")
                // The copy goes ahead whether or not the save was reported in time.
                waitForSaved(mark, saveWaitMs)
            }
            val created = Backups.create(
                place.server, dir, reason, now(),
                place.type(), place.version(), appBuild,
                onProgress = throttled(reason),
            )
            // Retention runs only after a successful create, using the settings as they are now.
            Backups.applyRetention(dir, settings().keep)
            return BackupStatus(running = false, reason = reason, phase = "done", finishedAt = now(), lastName = created.name)
                .also { write(it) }
        } catch (e: Exception) {
            // Any failure, including one before the copy, is recorded in status.json and returned
            // instead of thrown.
            return failure(reason, e).also { write(it) }
        } finally {
            // Runs on success and failure alike, so saving is not left off.
            if (saveOff) command("save-on")
            inThisProcess.set(false)
        }
    }

    /**
     * Restores the backup [name], checked against this server's type, version and app build.
     * Refuses while another backup or restore is in flight.
     */
    fun restore(name: String): BackupStatus {
        // Same claiming order as run.
        if (!inThisProcess.compareAndSet(false, true)) {
            return BackupStatus(error = "A backup or restore is already running.", code = "busy")
        }
        if (status().isActive(now())) {
            inThisProcess.set(false)
            return BackupStatus(error = "A backup or restore is already running.", code = "busy")
        }
        try {
            write(BackupStatus(running = true, reason = "restore", phase = "checking"))
            val r = Backups.restore(
                place.server, dir, name,
                place.type(), place.version(), appBuild,
                onProgress = throttled("restore"),
            )
            // A different level-name points the server at the restored world.
            if (r.levelName != r.previousLevelName) {
                ServerProps.write(
                    File(place.server, "server.properties"),
                    mapOf("level-name" to r.levelName),
                )
            }
            // result holds the safety backup's name, or an empty string when there is none.
            return BackupStatus(running = false, reason = "restore", phase = "done", finishedAt = now(), lastName = r.safetyBackup ?: "")
                .also { write(it) }
        } catch (e: Exception) {
            return failure("restore", e).also { write(it) }
        } finally {
            inThisProcess.set(false)
        }
    }

    /**
     * Imports a world from [source]; the resulting status names the safety backup taken of the
     * world it replaces. Refuses while another backup or restore is in flight.
     */
    fun importWorld(source: File): BackupStatus {
        if (!inThisProcess.compareAndSet(false, true)) {
            return BackupStatus(error = "A backup or restore is already running.", code = "busy")
        }
        if (status().isActive(now())) {
            inThisProcess.set(false)
            return BackupStatus(error = "A backup or restore is already running.", code = "busy")
        }
        try {
            write(BackupStatus(running = true, reason = "import", phase = "checking"))
            val r = Backups.importWorld(
                place.server, dir, source,
                place.type(), place.version(), appBuild,
                onProgress = throttled("import"),
            )
            return BackupStatus(running = false, reason = "import", phase = "done", finishedAt = now(), lastName = r.safetyBackup ?: "")
                .also { write(it) }
        } catch (e: Exception) {
            return failure("import", e).also { write(it) }
        } finally {
            inThisProcess.set(false)
        }
    }

    /** Polls the growing log until the flushed save is reported, or the timeout passes. */
    private fun waitForSaved(mark: Long, timeoutMs: Long): Boolean {
        // Polls every 300 ms, for at most 60 s with the default wait. Only log text written after
        // mark counts.
        val deadline = now() + timeoutMs
        while (now() < deadline) {
            if (SAVED.containsMatchIn(readFrom(place.log, mark))) return true
            Thread.sleep(300)
        }
        return false
    }

    companion object {
        /** The log line the server prints once a save has been written. */
        val SAVED = Regex("""Saved the (?:game|world)""", RegexOption.IGNORE_CASE)

        /** How long a live backup waits for the save to be flushed before copying anyway. */
        const val SAVE_WAIT_MS = 60_000L

        /**
         * The log as it stands after [from] bytes. A log rotated or truncated since [from] starts
         * over from zero.
         */
        fun readFrom(file: File, from: Long): String {
            if (!file.isFile) return ""
            val size = file.length()
            // A file now shorter than from has been rotated or truncated, so reading restarts at
            // the beginning.
            val start = if (size < from) 0L else from
            val n = size - start
            // Only the tail is read, so this stays cheap however long the log grows.
            val window = 512_000L
            // With more than 512,000 bytes pending, only the last 512,000 are read. Example: size
            // 2,000,000 and from 0 read from 1,488,000. The recursive call has n equal to the
            // window, so it stops there, and n.toInt below stays in range.
            if (n > window) return readFrom(file, size - window)
            if (n <= 0) return ""
            return RandomAccessFile(file, "r").use { raf ->
                raf.seek(start)
                val buf = ByteArray(n.toInt())
                raf.readFully(buf)
                // A window start can split a multibyte character, which decodes as a replacement
                // character. The ASCII patterns searched for are unaffected.
                String(buf, Charsets.UTF_8)
            }
        }
    }
}
