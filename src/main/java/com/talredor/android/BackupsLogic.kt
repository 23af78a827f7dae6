/*
 * Turns backup numbers, codes and BackupStatus values into the text shown on the backups page. The
 * mapping methods for phase, error and result fall back to a general text when the code is
 * unknown. The reason method instead returns an unknown code as it came in.
 */
package com.talredor.android

import java.util.Locale

/** The words of the backups page. */
object BackupsLogic {

    /** "12 min ago", or "just now" under a minute. */
    fun ago(nowMs: Long, thenMs: Long): String {
        // A thenMs later than nowMs clamps to 0 and reads as just now; minutes and hours are
        // floored, so 119 minutes gives hours 1 and "1 hour ago".
        val min = (((nowMs - thenMs).coerceAtLeast(0)) / 60_000).toInt()
        val hours = min / 60
        val days = hours / 24
        return when {
            min < 1 -> fill("just now")
            min < 60 -> fill("{n} min ago", mapOf("n" to min))
            hours == 1 -> fill("1 hour ago")
            hours < 24 -> fill("{n} hours ago", mapOf("n" to hours))
            days == 1 -> fill("1 day ago")
            else -> fill("{n} days ago", mapOf("n" to days))
        }
    }

    /** "30 min", "2 hours" — the words a person would use, not the number. */
    fun interval(minutes: Int): String = when {
        minutes < 60 -> fill("{n} min", mapOf("n" to minutes))
        minutes == 60 -> fill("1 hour")
        // Only whole hours read as hours: 120 gives "2 hours", while 90 falls to the last branch
        // and reads "90 min".
        minutes % 60 == 0 -> fill("{n} hours", mapOf("n" to minutes / 60))
        else -> fill("{n} min", mapOf("n" to minutes))
    }

    /**
     * Codes not listed here, such as restore and import, come back as the raw code.
     */
    fun reason(reason: String): String = when (reason) {
        "auto" -> fill("Automatic")
        "manual" -> fill("You made this")
        "stop" -> fill("When the server stopped")
        "before-restore" -> fill("Saved before a restore")
        "before-import" -> fill("Saved before an import")
        else -> reason
    }

    /** "12 MB". */
    fun size(bytes: Long): String = when {
        // Sizes use decimal units and are floored: 1_500 bytes gives 1 KB, and anything under 1000
        // bytes, including 0, still shows 1 KB.
        bytes < 1_000_000 -> "${(bytes / 1000).coerceAtLeast(1)} KB"
        bytes < 1_000_000_000 -> "${bytes / 1_000_000} MB"
        else -> String.format(Locale.ROOT, "%.1f GB", bytes / 1e9)
    }

    fun phase(phase: String): String = when (phase) {
        "zipping" -> fill("Copying your world…")
        "starting" -> fill("Getting ready…")
        "checking" -> fill("Checking the backup…")
        "unpacking" -> fill("Unpacking the backup…")
        "swapping" -> fill("Putting the world back…")
        "saving-current" -> fill("Saving your current world first…")
        else -> fill("Working…")
    }

    /** What a failure code means, so a person can act on it. */
    fun error(code: String, message: String = ""): String = when (code) {
        "disk-full" -> fill("Not enough free storage on this phone. Free some space and try again.")
        "too-big" -> fill("That backup is too big to restore.")
        "missing" -> fill("That backup is gone.")
        "unsafe" -> fill("That backup has a file in the wrong place, so it was not restored.")
        "bad-name" -> fill("That is not one of TalreDor's backups.")
        "not-talredor" -> fill("That backup is damaged, or it is not a TalreDor backup.")
        "bad-backup" -> fill("That backup is damaged, or it is not a TalreDor backup.")
        "no-world" -> fill("There is no world to back up yet. Start the server once so it creates one.")
        "busy" -> fill("A backup or restore is already running.")
        "failed" -> when {
            // For the code failed, the start of message decides between the restore, import and
            // plain backup wording.
            message.startsWith("The restore failed") ->
                fill("The restore failed and your world was left as it was.")
            message.startsWith("The import failed") ->
                fill("The import failed and your world was left as it was.")
            else -> fill("The backup failed.")
        }
        else -> fill("The backup failed.")
    }

    /** What happened last. */
    fun result(s: BackupStatus): String = when {
        // A failure is checked first, so a failed restore reads as an error rather than
        // "Restored". Its s.error is the message whose start error matches.
        s.phase == "failed" -> error(s.code, s.error)
        s.reason == "restore" -> fill("Restored. Start the server to play on it.")
        s.reason == "import" -> fill("World imported. Start the server to play on it.")
        else -> fill("Backup saved.")
    }

    /**
     * Returns an empty string when the server is stopped, so there is no hint to show.
     */
    fun restoreHint(serverRunning: Boolean): String =
        if (serverRunning) fill("Stop the server to restore a backup.") else ""
}
