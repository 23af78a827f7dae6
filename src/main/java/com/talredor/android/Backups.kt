package com.talredor.android

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * World backups. Each backup is one ZIP in the backup folder holding the
 * world folders and the server-managed config files, with a manifest inside
 * so [readInfo] can prove a ZIP is one of ours before a restore ever touches
 * a server.
 *
 * Failures are thrown as [BackupException] carrying a message ready for the UI.
 */
object Backups {
    /** Reasons a backup can be taken for; each is part of the file name. */
    val REASONS = listOf("auto", "manual", "stop", "before-restore", "before-import")

    /** Default size budget for automatic backups. */
    const val AUTO_BUDGET_BYTES = 2L * 1024 * 1024 * 1024

    /** Free space a backup needs on top of its own size before we start. */
    private const val SPARE_BYTES = 200L * 1024 * 1024

    /** Never restore more than this back onto the phone's storage. */
    private const val MAX_RESTORE_BYTES = 100L * 1024 * 1024 * 1024

    /** How many before-restore safety backups are kept. */
    private const val KEEP_BEFORE_RESTORE = 3

    private const val SESSION_LOCK = "session.lock"

    /** Server-managed config carried in every backup. server.properties is
     *  not included: the backup records levelName instead. */
    val CONFIG_FILES = listOf("whitelist.json", "ops.json", "banned-players.json", "banned-ips.json")

    const val META = "talredor-backup.json"
    /**
     * readInfo rejects any other value, so changing it makes existing backups unrestorable.
     */
    private const val FORMAT = 1
    private const val MB = 1024L * 1024

    private val NAME =
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2})-(\\d{2})-(\\d{2})_(auto|manual|stop|before-restore|before-import)(?:-(\\d+))?\\.zip$")

    /**
     * A new formatter per call; the pattern must stay in step with NAME.
     */
    private fun stamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date(ms))

    /** (createdAt, reason) from a backup file name, or null if it isn't ours. */
    fun parseName(name: String): Pair<Long, String>? {
        val m = NAME.matchEntire(name) ?: return null
        val v = m.groupValues
        // Calendar uses the default time zone, as stamp does, so a name read back in the same zone
        // gives the instant it was written. clear() zeroes milliseconds, so createdAt has
        // whole-second precision.
        val c = Calendar.getInstance()
        c.clear()
        // Calendar months are 0-based, so "03" in the name becomes 2.
        c.set(
            v[1].toInt(), v[2].toInt() - 1, v[3].toInt(),
            v[4].toInt(), v[5].toInt(), v[6].toInt(),
        )
        return c.timeInMillis to v[7]
    }

    /** Next free file name for a backup taken [ms] under [reason]. */
    private fun uniqueName(dir: File, ms: Long, reason: String): String {
        val base = "${stamp(ms)}_$reason"
        var name = "$base.zip"
        var n = 2
        // The first clash gets "-2", then "-3", matching NAME's optional counter.
        while (File(dir, name).exists()) name = "$base-${n++}.zip"
        return name
    }

    fun list(dir: File): List<BackupEntry> {
        val out = mutableListOf<BackupEntry>()
        for (f in dir.listFiles().orEmpty()) {
            val parsed = parseName(f.name) ?: continue
            if (!f.isFile) continue
            out.add(BackupEntry(f.name, parsed.first, parsed.second, f.length()))
        }
        // Newest first, ties broken by name; applyRetention prunes from the end of this order.
        return out.sortedWith(compareByDescending<BackupEntry> { it.createdAt }.thenByDescending { it.name })
    }

    /** A name safe to put inside a ZIP or a config file (no traversal, no
     *  control characters, no path separators). */
    fun isPlainName(s: String?): Boolean {
        // A leading "." also rules out the hidden .vp-* staging and park folders.
        if (s.isNullOrEmpty() || s.length > 100 || s == "." || s == ".." || s.startsWith(".")) return false
        return s.none { it < ' ' || it == '\u007f' || it in "\\/:*?\"<>|" }
    }

    /** The world folder name from server.properties, or "world" when it is
     *  missing, unreadable or not a plain name. */
    fun levelName(serverDir: File): String {
        val props = File(serverDir, "server.properties")
        if (props.isFile) {
            // runCatching swallows read and parse errors, and `return it` inside the inline lambda
            // returns from levelName itself.
            runCatching {
                val p = Properties()
                props.inputStream().use(p::load)
                p.getProperty("level-name")?.trim()
                    ?.takeIf(::isPlainName)?.let { return it }
            }
        }
        return "world"
    }

    /** Overworld, Nether, End. */
    fun worldNames(level: String): List<String> =
        listOf(level, "${level}_nether", "${level}_the_end")

    /**
     * A symlinked world folder counts as absent.
     */
    private fun File.isRealDir() = isDirectory && !java.nio.file.Files.isSymbolicLink(toPath())

    /** The world folders the server has actually generated. */
    fun existingWorlds(serverDir: File, level: String): List<String> =
        worldNames(level).filter { File(serverDir, it).isRealDir() }

    private class Item(val file: File, val rel: String, val size: Long, val time: Long)

    private fun collect(dir: File, rel: String, out: MutableList<Item>) {
        /**
         * An unreadable directory adds nothing and raises no error.
         */
        for (f in dir.listFiles() ?: return) {
            // session.lock belongs to the running server; skip it.
            if (f.name == SESSION_LOCK) continue
            val childRel = "$rel/${f.name}"
            // Links are skipped, so a backup never reads through a link out of the world folder.
            if (java.nio.file.Files.isSymbolicLink(f.toPath())) continue
            when {
                f.isDirectory -> collect(f, childRel, out)
                f.isFile -> out.add(Item(f, childRel, f.length(), f.lastModified()))
            }
        }
    }

    /** True when any file in the world folders is newer than [sinceMs]. Uses
     *  per-file mtimes, never the directory's. Filters out server-managed
     *  files that change without real activity. */
    fun worldChangedSince(serverDir: File, sinceMs: Long): Boolean {
        val level = levelName(serverDir)
        return existingWorlds(serverDir, level).any { hasChangedSince(sinceMs, File(serverDir, it)) }
    }

    private fun hasChangedSince(sinceMs: Long, dir: File): Boolean {
        for (f in dir.listFiles().orEmpty()) {
            // Applied at every depth, since the check runs inside the recursion.
            if (f.name == SESSION_LOCK || f.name == "level.dat" || f.name == "level.dat_old" || f.name == "uid.dat") continue
            if (java.nio.file.Files.isSymbolicLink(f.toPath())) continue
            // A directory's own mtime is never compared, only the files below it.
            val changed = if (f.isDirectory) hasChangedSince(sinceMs, f) else f.lastModified() > sinceMs
            if (changed) return true
        }
        return false
    }

    /**
     * Snapshot the world into [backupDir]. A failed backup never leaves a
     * file behind: the ZIP is written under a .partial name, verified, and
     * only then renamed into place. [onProgress] gets (phase, done, total).
     */
    fun create(
        serverDir: File,
        backupDir: File,
        reason: String,
        nowMs: Long = System.currentTimeMillis(),
        serverType: String? = null,
        version: String? = null,
        appBuild: String? = null,
        onProgress: (String, Long, Long) -> Unit = { _, _, _ -> },
    ): BackupResult {
        // The reason becomes part of the file name, and NAME accepts only these reasons, so
        // parseName at the end can read the name back.
        require(reason in REASONS) { "Unknown backup reason." }
        val level = levelName(serverDir)
        val worlds = existingWorlds(serverDir, level)
        if (worlds.isEmpty()) {
            throw BackupException("no-world", "There is no world to back up yet. Start the server once so it creates one.")
        }

        val items = mutableListOf<Item>()
        for (w in worlds) collect(File(serverDir, w), w, items)
        for (c in CONFIG_FILES) {
            val f = File(serverDir, c)
            if (f.isFile) items.add(Item(f, c, f.length(), f.lastModified()))
        }
        // Sizes are taken at collection time; a file that grows afterwards can push done past
        // total.
        val total = items.sumOf { it.size }

        backupDir.mkdirs()
        // Example: 1500 MB of files needs 1700 MB free.
        if (backupDir.usableSpace < total + SPARE_BYTES) {
            throw BackupException(
                "disk-full",
                "Not enough free storage for a backup (it needs about ${total / MB + 1} MB).",
            )
        }

        val name = uniqueName(backupDir, nowMs, reason)
        // ".partial" does not match NAME, so list never shows an unfinished backup.
        val tmp = File(backupDir, "$name.partial")
        val meta = JSONObject()
            .put("format", FORMAT)
            .put("createdAt", Instant.ofEpochMilli(nowMs).toString())
            .put("reason", reason)
            .put("levelName", level)
            .put("worlds", JSONArray(worlds))
            .put("serverType", serverType ?: JSONObject.NULL)
            .put("version", version ?: JSONObject.NULL)
            .put("appVersion", appBuild ?: JSONObject.NULL)

        try {
            onProgress("zipping", 0L, total)
            ZipOutputStream(BufferedOutputStream(tmp.outputStream(), 64 * 1024)).use { zip ->
                zip.setLevel(1)
                zip.putNextEntry(ZipEntry(META))
                // Kotlin encodes as UTF-8, matching the decode in readInfo.
                zip.write(meta.toString(2).toByteArray())
                zip.closeEntry()
                var done = 0L
                val buf = ByteArray(64 * 1024)
                for (it in items) {
                    val e = ZipEntry(it.rel)
                    // Keeps each file's mtime in the entry.
                    e.time = it.time
                    zip.putNextEntry(e)
                    it.file.inputStream().use { inp ->
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            zip.write(buf, 0, n)
                            done += n
                        }
                    }
                    zip.closeEntry()
                    onProgress("zipping", done, total)
                }
            }
            // Prove the manifest reads back before the name gets the .zip.
            if (readInfo(tmp).first.levelName != level) {
                throw BackupException("bad-backup", "The backup could not be verified.")
            }
            if (!tmp.renameTo(File(backupDir, name))) {
                throw BackupException("failed", "The backup could not be saved.")
            }
        } catch (e: Exception) {
            // Runs for every failure, verification included, so no .partial is left.
            tmp.delete()
            throw if (e is BackupException) e else BackupException("failed", "The backup failed: ${e.message}")
        }
        // The name always parses here, since uniqueName built it from a reason in REASONS.
        // createdAt comes from the name, so it is nowMs cut to whole seconds.
        return BackupResult(name, File(backupDir, name).length(), parseName(name)!!.first, reason, worlds)
    }

    /**
     * Read the manifest and the total uncompressed size of a backup, and
     * prove the file is one of ours. Returns the info and the uncompressed size.
     */
    fun readInfo(file: File): Pair<BackupMeta, Long> {
        val zf = try {
            ZipFile(file)
        } catch (e: Exception) {
            throw BackupException("bad-backup", "That backup file can't be read (${e.message}).")
        }
        zf.use {
            var size = 0L
            val names = HashSet<String>()
            for (e in Collections.list(it.entries())) {
                if (e.isDirectory) continue
                names.add(e.name)
                // Size is -1 when unknown and counts as 0, so the total relies on sizes the ZIP
                // declares.
                size += e.size.coerceAtLeast(0L)
            }
            val manifest = it.getEntry(META)
                ?: throw BackupException("not-talredor", "That file is not a TalreDor backup.")
            // The manifest must be small.
            if (manifest.size > 64 * 1024) {
                throw BackupException("bad-backup", "That backup is damaged.")
            }
            val json = try {
                it.getInputStream(manifest).use { s -> JSONObject(s.readBytes().decodeToString()) }
            } catch (e: Exception) {
                throw BackupException("bad-backup", "That backup is damaged (${e.message}).")
            }
            // The name later becomes part of file paths, so it must be plain;
            // every listed world must belong to the backup's own levelName.
            val level = json.optString("levelName")
            // A non-plain levelName leaves nothing valid, so every listed world fails the check
            // below.
            val valid = if (isPlainName(level)) worldNames(level) else emptyList()
            val arr = json.optJSONArray("worlds")
            val ws = if (arr == null) emptyList()
                     else (0 until arr.length()).map { i -> arr.optString(i) }
            // Any other format, older or newer, is rejected. A missing or empty worlds array is
            // rejected too.
            if (json.optInt("format") != FORMAT || ws.isEmpty() || ws.any { w -> w !in valid }) {
                throw BackupException("bad-backup", "That backup is from a newer TalreDor or is damaged.")
            }
            // The world itself must be there, not just a manifest.
            if ("$level/level.dat" !in names) {
                throw BackupException("bad-backup", "That backup has no world in it.")
            }
            return BackupMeta(
                levelName = level,
                worlds = ws,
                reason = json.optString("reason"),
                serverType = json.optString("serverType").takeIf { s -> s.isNotEmpty() },
                version = json.optString("version").takeIf { s -> s.isNotEmpty() },
            ) to size
        }
    }

    /** Unpack a verified backup into [dest], refusing any entry that would
     *  land outside it (zip-slip). [onBytes] reports uncompressed bytes. */
    private fun extractAll(file: File, dest: File, onBytes: (Long) -> Unit) {
        // The trailing separator stops a sibling such as "dest2" from passing the prefix test.
        val root = dest.canonicalPath + File.separator
        ZipFile(file).use { zf ->
            val buf = ByteArray(64 * 1024)
            for (e in Collections.list(zf.entries())) {
                // canonicalPath resolves ".." and symlinks before the prefix test.
                val out = File(dest, e.name)
                // Backslashes, colons and absolute names are refused as well
                // as anything resolving outside dest.
                if (e.name.contains('\\') || e.name.contains(':') ||
                    e.name.startsWith("/") || !out.canonicalPath.startsWith(root)
                ) {
                    throw BackupException("unsafe", "That backup contains a file outside its folder, so it was not restored.")
                }
                if (e.isDirectory) {
                    out.mkdirs()
                    continue
                }
                out.parentFile?.mkdirs()
                zf.getInputStream(e).use { inp ->
                    out.outputStream().use { o ->
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            o.write(buf, 0, n)
                            onBytes(n.toLong())
                        }
                    }
                }
            }
        }
    }

    /** Rename with a short, growing retry. */
    private fun rename(from: File, to: File) {
        // Five tries, sleeping 200, 400, 600, 800 and 1000 ms after each failure, about 3 s in all
        // before the IOException.
        repeat(5) {
            if (from.renameTo(to)) return
            Thread.sleep(200L * (it + 1))
        }
        throw IOException("could not move ${from.name}")
    }

    /**
     * Put a backup back: unpack to a sibling folder, rename the old worlds
     * aside and the unpacked ones in, then replace the config files on top.
     * A failure partway puts the old world back; the backup on disk is only
     * ever read. If the target world has no folders yet there is no safety
     * backup to take.
     */
    fun restore(
        serverDir: File,
        backupDir: File,
        name: String,
        serverType: String? = null,
        version: String? = null,
        appBuild: String? = null,
        onProgress: (String, Long, Long) -> Unit = { _, _, _ -> },
    ): Restored {
        // The anchored name pattern admits no path separators, so name can only point at a file
        // directly inside backupDir.
        if (parseName(name) == null) throw BackupException("bad-name", "That is not one of TalreDor's backups.")
        val src = File(backupDir, name)
        if (!src.isFile) throw BackupException("missing", "That backup is gone.")

        onProgress("checking", 0L, 0L)
        val (meta, uncompressed) = readInfo(src) // throws bad-backup descriptively
        // Judged on the sizes the ZIP declares.
        if (uncompressed > MAX_RESTORE_BYTES) {
            throw BackupException("too-big", "That backup is too big to restore.")
        }
        // Checked on serverDir, where the unpack lands. The safety backup checks its own space in
        // create.
        if (serverDir.usableSpace < SPARE_BYTES + uncompressed) {
            throw BackupException(
                "disk-full",
                "Not enough free storage to restore (it needs about ${uncompressed / MB + 1} MB).",
            )
        }

        // Safety copy of what is there now, taken while it is still there. A
        // missing target world has nothing worth copying.
        val current = levelName(serverDir)
        // Taken before anything moves; if it throws, the restore stops with the server folder
        // untouched.
        val safety = if (existingWorlds(serverDir, current).isNotEmpty()) {
            onProgress("saving-current", 0L, 0L)
            create(serverDir, backupDir, "before-restore", serverType = serverType, version = version, appBuild = appBuild)
        } else null

        val stamp = System.currentTimeMillis()
        // Stage and park share one timestamp and start with ".", so neither can be taken for a
        // world.
        val stage = File(serverDir, ".vp-restore-$stamp") // unpack here first
        val park = File(serverDir, ".vp-old-$stamp") // current worlds, until swapped
        // Record every rename as it happens so a failure reverses exactly what
        // was done.
        val parked = mutableListOf<String>() // worlds set aside from the server folder
        val installed = mutableListOf<String>() // worlds moved in under their BACKUP name
        try {
            stage.mkdirs()
            var done = 0L
            onProgress("unpacking", 0L, uncompressed)
            extractAll(src, stage) { n ->
                done += n
                onProgress("unpacking", done, uncompressed)
            }
            // Checks what was actually unpacked, not only what the ZIP listed.
            if (!File(stage, "${meta.levelName}/level.dat").isFile) {
                throw BackupException("bad-backup", "That backup has no world in it.")
            }

            onProgress("swapping", 0L, 0L)
            park.mkdirs()
            // Set aside every world that exists under either the current or
            // the backup's level name, remembering which were really moved.
            val toPark = (worldNames(current) + worldNames(meta.levelName)).distinct()
            for (w in toPark) {
                val f = File(serverDir, w)
                if (f.isRealDir()) {
                    rename(f, File(park, w))
                    parked.add(w)
                }
            }
            // Move the whole worlds in, by their BACKUP names.
            for (w in meta.worlds) {
                val f = File(stage, w)
                if (f.isRealDir()) {
                    rename(f, File(serverDir, w))
                    installed.add(w)
                }
            }
            // Config on top last, as a plain copy.
            for (c in CONFIG_FILES) {
                val f = File(stage, c)
                if (f.isFile) f.copyTo(File(serverDir, c), overwrite = true)
            }
        } catch (e: Exception) {
            // Remove exactly the names this run moved in, then put the parked
            // originals back under their old names.
            for (w in installed) File(serverDir, w).deleteRecursively()
            // A world that can't be moved back keeps the park folder, so it is never deleted.
            var stuck = false
            for (w in parked) {
                // Errors are caught so the remaining worlds are still moved back.
                try { rename(File(park, w), File(serverDir, w)) } catch (_: Throwable) { stuck = true }
            }
            stage.deleteRecursively()
            if (!stuck) park.deleteRecursively()
            throw if (stuck) BackupException("failed", "The restore failed and your world could not be put back; it is kept in ${park.name}: ${e.message}")
                  else if (e is BackupException) e
                  else BackupException("failed", "The restore failed and your world was left as it was: ${e.message}")
        }
        stage.deleteRecursively()
        park.deleteRecursively()
        // server.properties is not edited here, so levelName reads back the previous name until
        // level-name is changed.
        return Restored(meta.levelName, current, safety?.name)
    }

    /**
     * Find the zip entry prefix that holds a world: level.dat at the root,
     * or inside exactly one folder. Nested deeper is not a world we can place.
     */
    private fun foreignWorldPrefix(zf: ZipFile): String {
        for (e in Collections.list(zf.entries())) {
            if (e.isDirectory) continue
            val n = e.name
            // The first matching entry in ZIP order wins.
            if (n == "level.dat") return ""
            // Exactly one slash means "folder/level.dat"; deeper paths are ignored.
            if (n.count { c -> c == '/' } == 1 && n.endsWith("/level.dat")) {
                return n.substringBefore('/') + "/"
            }
        }
        throw BackupException("no-world", "That file does not contain a Minecraft world (no level.dat was found).")
    }

    /**
     * Adopt a world ZIP found outside the backup folder: one whose root has
     * level.dat, or one folder wrapping that. It replaces the current world
     * under the server's own level name, after a before-import backup of the
     * current world, like restore.
     */
    fun importWorld(
        serverDir: File,
        backupDir: File,
        source: File,
        serverType: String? = null,
        version: String? = null,
        appBuild: String? = null,
        onProgress: (String, Long, Long) -> Unit = { _, _, _ -> },
    ): Restored {
        onProgress("checking", 0L, 0L)
        val prefix = try {
            ZipFile(source).use { foreignWorldPrefix(it) }
        } catch (e: BackupException) {
            throw e
        } catch (e: Exception) {
            throw BackupException("bad-backup", "That file can't be read (${e.message}).")
        }

        val current = levelName(serverDir)
        val safety = if (existingWorlds(serverDir, current).isNotEmpty()) {
            onProgress("saving-current", 0L, 0L)
            create(serverDir, backupDir, "before-import", serverType = serverType, version = version, appBuild = appBuild)
        } else null

        val stamp = System.currentTimeMillis()
        val stage = File(serverDir, ".vp-import-$stamp")
        val park = File(serverDir, ".vp-old-$stamp")
        val parked = mutableListOf<String>()
        try {
            stage.mkdirs()
            onProgress("unpacking", 0L, 0L)
            // No byte progress here, since the uncompressed total is not known.
            extractAll(source, stage) { }

            // With an empty prefix the staging folder itself becomes the world folder.
            val world = if (prefix.isEmpty()) stage
                        else File(stage, prefix.removeSuffix("/"))
            if (!File(world, "level.dat").isFile) {
                throw BackupException("no-world", "That file does not contain a Minecraft world (no level.dat was found).")
            }
            // Drop the session lock the ZIP may carry over.
            File(world, SESSION_LOCK).delete()

            onProgress("swapping", 0L, 0L)
            park.mkdirs()
            // Only the overworld folder is swapped; any existing _nether and _the_end folders stay
            // as they are.
            if (File(serverDir, current).isRealDir()) {
                rename(File(serverDir, current), File(park, current))
                parked.add(current)
            }
            // The world takes the server's current level name. Anything in the ZIP outside the
            // prefix folder stays in stage and is deleted.
            rename(world, File(serverDir, current))
        } catch (e: Exception) {
            var stuck = false
            for (w in parked) {
                try { rename(File(park, w), File(serverDir, w)) } catch (_: Throwable) { stuck = true }
            }
            stage.deleteRecursively()
            if (!stuck) park.deleteRecursively()
            throw if (stuck) BackupException("failed", "The import failed and your world could not be put back; it is kept in ${park.name}: ${e.message}")
                  else if (e is BackupException) e
                  else BackupException("failed", "The import failed and your world was left as it was: ${e.message}")
        }
        stage.deleteRecursively()
        park.deleteRecursively()
        return Restored(current, current, safety?.name)
    }

    fun delete(backupDir: File, name: String) {
        if (parseName(name) == null) throw BackupException("bad-name", "That is not one of TalreDor's backups.")
        // The delete result is ignored, so a missing file raises no error.
        File(backupDir, name).delete()
    }

    /**
     * Prune backups the retention policy no longer keeps: automatic backups
     * (auto + stop) beyond [keep] or [budgetBytes]; before-restore safety
     * backups beyond [KEEP_BEFORE_RESTORE]; manual and before-import are
     * never touched. Returns the deleted names.
     */
    fun applyRetention(backupDir: File, keep: Int = BackupSettings().keep, budgetBytes: Long = AUTO_BUDGET_BYTES): List<String> {
        val all = list(backupDir) // newest first
        val deleted = mutableListOf<String>()

        fun drop(list: List<BackupEntry>) {
            for (e in list) if (File(backupDir, e.name).delete()) deleted.add(e.name)
        }

        // Backups taken on stop count as automatic.
        val auto = all.filter { it.reason == "auto" || it.reason == "stop" }
        // keep must be zero or more; List.drop throws on a negative count, and 0 deletes every
        // automatic backup.
        drop(auto.drop(keep))
        val kept = auto.take(keep).toMutableList()
        var total = kept.sumOf { it.size }
        // The two newest automatic backups are always kept, even over budget. Example: keep 5,
        // each 800 MB, budget 2048 MB: 4000, 3200, 2400, then 1600 with two left.
        while (kept.size > 2 && total > budgetBytes) {
            val last = kept.removeAt(kept.lastIndex)
            total -= last.size
            drop(listOf(last))
        }

        // Manual and before-import backups are never passed to drop.
        drop(all.filter { it.reason == "before-restore" }.drop(KEEP_BEFORE_RESTORE))
        return deleted
    }

    class Restored(
        val levelName: String,
        val previousLevelName: String,
        val safetyBackup: String?,
    )
}
