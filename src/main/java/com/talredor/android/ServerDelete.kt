package com.talredor.android

import java.io.File

/**
 * The delete path's decisions, kept apart so the policy is testable
 * off-device (the IO itself is [ServerDelete.delete]).
 */
object ServerDelete {

    /**
     * blocker() checks RUNNING first, so a running public server reports RUNNING.
     */
    enum class Block { RUNNING, PUBLIC }

    /** Why the server must not be removed now, or null when it may be. */
    fun blocker(serverRunning: Boolean, publicNow: Boolean): Block? =
        if (serverRunning) Block.RUNNING else if (publicNow) Block.PUBLIC else null

    /** True only for the canonical `<filesDir>/server`: canonicalization
     *  defeats ../ and symlink escapes, so the delete can never point
     *  outside our own directory. */
    fun isOwnServerDir(dir: File, filesDir: File): Boolean = runCatching {
        // canonicalFile can throw IOException; any failure counts as not ours, so nothing is
        // deleted.
        dir.canonicalFile == File(filesDir.canonicalFile, "server")
    }.getOrElse { false }

    /** Remove the server (and its console.log) under [filesDir]; true when
     *  nothing is left. */
    fun delete(filesDir: File): Boolean {
        val dir = File(filesDir, "server")
        if (!isOwnServerDir(dir, filesDir)) return false
        // A server folder that is already missing counts as deleted.
        if (dir.exists() && !dir.deleteRecursively()) return false
        // The console.log result is ignored; the return value depends only on the server folder.
        File(filesDir, "console.log").delete()
        return !dir.exists()
    }
}
