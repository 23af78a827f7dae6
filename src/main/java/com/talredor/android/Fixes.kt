package com.talredor.android

/**
 * Recognises known faults in the server log and pairs each one with a
 * plain-English diagnosis and a button label.
 */
object Fixes {

    enum class Kind { OUT_OF_MEMORY, PORT_IN_USE, DISK_FULL, WORLD_BROKEN }

    data class Fix(val kind: Kind, val message: String, val button: String)

    private const val STARTING = "Starting minecraft server"

    /**
     * Look at the slice of log from the latest launch only. Returns the fix for
     * the last recognised fault, or null when the log shows no known fault.
     */
    fun detect(lines: List<String>): Fix? {
        // Only the output since the last "Starting minecraft server" line.
        val marker = lines.indexOfLast { it.contains(STARTING) }
        val boot = if (marker < 0) lines else lines.subList(marker, lines.size)

        // A server that reached "Done" is healthy no matter what scrolled past.
        if (boot.any { it.contains("Done (") && it.contains("For help, type") }) return null

        for (line in boot.asReversed()) {
            when {
                line.contains("OutOfMemoryError") || line.contains("Java heap space") ||
                    line.contains("GC overhead limit") ->
                    return Fix(
                        Kind.OUT_OF_MEMORY,
                        t("The server ran out of memory. A lighter setting fixes this."),
                        t("USE LIGHTER SETTINGS"),
                    )
                line.contains("Address already in use") ||
                    line.contains("FAILED TO BIND TO PORT", ignoreCase = true) ||
                    line.contains("Failed to bind to port", ignoreCase = true) ->
                    return Fix(
                        Kind.PORT_IN_USE,
                        t("Another copy of the server is still using the port. Restarting clears it."),
                        t("FIX AND RESTART"),
                    )
                line.contains("No space left on device") ->
                    return Fix(
                        Kind.DISK_FULL,
                        t(
                            "The phone is out of storage, so the server can't save. " +
                                "Free some space (old backups are a good start).",
                        ),
                        t("OPEN FILES"),
                    )
                line.contains("Failed to load level") || line.contains("Failed to read level.dat") ||
                    line.contains("Failed to load chunk") ->
                    return Fix(
                        Kind.WORLD_BROKEN,
                        t("The world could not be loaded. Restoring a backup usually fixes this."),
                        t("OPEN BACKUPS"),
                    )
            }
        }
        return null
    }

    /** Lowers memory by 512 MB, kept between 1024 MB and the recommended amount. */
    fun lowerRam(currentMb: Int, recommendedMb: Int): Int {
        val target = (currentMb - 512).coerceAtLeast(1024)
        return target.coerceAtMost(maxOf(1024, recommendedMb))
    }
}
