package com.talredor.android

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Puts imported files and folders into a folder. A folder is rebuilt under a throwaway name and renamed into
 * place only once every byte lands, so an import that dies partway leaves nothing behind. Every incoming name
 * is checked too.
 */
object FileImport {
    /** A name in [dir] that nothing there uses yet - "piles (2)" when "piles" is taken. */
    fun freeName(dir: File, name: String): File {
        var target = File(dir, name)
        var n = 2
        // With "piles" and "piles (2)" taken, this returns "piles (3)".
        while (target.exists()) target = File(dir, "$name (${n++})")
        return target
    }

    /** A file or folder of a tree being copied in. */
    interface Node {
        val name: String
        val isDirectory: Boolean
        fun children(): List<Node>
        fun open(): InputStream
    }

    /**
     * Copy [source] into [into], as a folder named like the source. Throwaway name first, real name only at
     * the end.
     *
     * @param room bytes that may still be written before the copy is refused. Defaults to the free space of
     *             [into] minus a 200 MB reserve.
     */
    fun copyTree(source: Node, into: File, room: Long = into.usableSpace - KEEP_FREE): File {
        checkName(source.name)
        val budget = Budget(room)
        return build(into, source.name) { copyTreeInto(budget, source, it, depth = 1) }
    }

    private fun copyTreeInto(budget: Budget, node: Node, into: File, depth: Int) {
        // The source root is depth 1, so folders 64 levels below it are the deepest allowed.
        if (depth > MAX_DEPTH) throw Refused("too-big", "folders nested too deeply")
        for (child in node.children()) {
            checkName(child.name)
            budget.entry()
            val target = File(into, child.name)
            if (child.isDirectory) {
                mkdirs(target)
                copyTreeInto(budget, child, target, depth + 1)
            } else {
                child.open().use { input -> budget.copy(input, target) }
            }
        }
    }

    /**
     * Unpack [zip] into [into] as a folder named after its file, made whole under a throwaway name and
     * renamed in at the end, so an archive that dies halfway leaves nothing behind.
     *
     * @param zipName the archive's file name, for naming the folder it becomes
     * @param room    bytes that may still be written before the unzip is refused — the budget every file of
     *                every entry spends. Defaults to the free space of [into] minus a 200 MB reserve.
     */
    fun unzip(zip: File, into: File, zipName: String, room: Long = into.usableSpace - KEEP_FREE): File {
        // "Piles.ZIP" becomes "Piles"; a bare ".zip" becomes "unzipped".
        val base = zipName.replace(Regex("(?i)\\.zip$"), "").ifBlank { "unzipped" }
        // A hostile name must refuse the whole archive, not one file of it - the top name goes through the
        // same gate as every entry below it.
        checkName(base)
        val budget = Budget(room)
        val zf = try {
            ZipFile(zip)
        } catch (e: ZipException) {
            throw Refused("bad-zip", e.message ?: "not a zip")
        }

        // The archive is closed whether the build succeeds or throws.
        return zf.use { file ->
            build(into, base) { root ->
                for (zipEntry in file.entries()) {
                    // Entries are counted before their names are checked, and folder entries count
                    // the same as files.
                    budget.entry()
                    // "a//b" or a leading "/" yields an empty part, which checkName refuses, as it
                    // does ".." and backslash or drive-colon forms.
                    val parts = zipEntry.name.removeSuffix("/").split('/')
                    if (parts.size > MAX_DEPTH) throw Refused("too-big", "folders nested too deeply")
                    for (part in parts) checkName(part)
                    val target = File(root, parts.joinToString(File.separator))
                    if (zipEntry.isDirectory) {
                        mkdirs(target)
                    } else {
                        // Parent folders are made here because an archive may list a file without
                        // a folder entry for it.
                        mkdirs(target.parentFile!!)
                        file.getInputStream(zipEntry).use { input -> budget.copy(input, target) }
                    }
                }
            }
        }
    }

    /** The names an import delivers, untrusted - a name is a single component or the import is refused. */
    private fun checkName(name: String) {
        if (name.isEmpty() || name == "." || name == ".." ||
            name.any { it == '/' || it == '\\' || it == ':' || it == '\u0000' }
        ) {
            throw Refused("unsafe", "\"$name\" is not a safe file name")
        }
    }

    /** Make [dir] and its parents unless it already is a folder; refuses when that fails. */
    private fun mkdirs(dir: File) {
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw Refused("failed", "could not make the folder " + dir.name)
        }
    }

    /**
     * Fill a new folder in [into] under a throwaway name, then rename it to a free form of [name]. Any failure
     * deletes the half-made folder.
     */
    private fun build(into: File, name: String, fill: (File) -> Unit): File {
        mkdirs(into)
        // The work folder gets a free name too, so a leftover ".vp-import" from another import is
        // never reused or overwritten.
        val work = freeName(into, ".vp-import")
        mkdirs(work)
        try {
            fill(work)
            // The free name is picked only after filling, so the final name matches what exists at
            // rename time.
            val named = freeName(into, name)
            if (!work.renameTo(named)) throw Refused("failed", "could not name the new folder")
            return named
        } catch (refused: Refused) {
            // Refusals keep their own code; only other exceptions below are turned into "failed",
            // after the half-made folder is removed.
            work.deleteRecursively()
            throw refused
        } catch (e: Exception) {
            work.deleteRecursively()
            throw Refused("failed", e.message ?: e.toString())
        }
    }

    /** Most files and folders one import may create. */
    const val MAX_ENTRIES = 50_000

    /** Deepest folder nesting one import may have. */
    const val MAX_DEPTH = 64

    /** The space an import leaves free on the volume. */
    private const val KEEP_FREE = 200L * 1024 * 1024

    /**
     * What an import is still allowed to write.
     *
     * @property remaining byte budget for one import, across every file it writes; 0 refuses the first byte
     * @property entries   files and folders counted so far; the one thing not measured in bytes
     */
    private class Budget(private var remaining: Long) {
        private var entries = 0
        fun entry() {
            entries += 1
            if (entries > MAX_ENTRIES) throw Refused("too-big", "too many files")
        }
        fun copy(input: InputStream, target: File) {
            FileOutputStream(target).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // The budget is charged before the write, so bytes over the limit never reach
                    // the disk. With room 0, the first nonempty read refuses, and a negative room
                    // (free space under the reserve) does too; empty files still get written.
                    remaining -= n
                    if (remaining < 0) throw Refused("no-space", "not enough free space")
                    out.write(buf, 0, n)
                }
            }
        }
    }

    /**
     * @property code a short reason for the refusal, such as "too-big"
     */
    class Refused(val code: String, message: String) : Exception(message)
}
