package com.talredor.android

/**
 * Keeps `online` current from the server's own log lines, and builds the
 * console commands for acting on a player. The server prints one of these
 * lines whenever someone joins or leaves.
 */
object Players {

    /**
     * The name group uses the same characters and length as safe(), so any name taken from a log
     * line also passes safe().
     */
    private val line = Regex("""^\[[^\]]*\](?: \[[^\]]*\])?:\s*(?:System chat: )?([A-Za-z0-9_.\-]{1,32}) (joined|left) the game\s*$""")

    /**
     * Lines are applied in order and online is never changed; a new list is returned. Lines that
     * don't match are skipped.
     */
    fun apply(online: List<String>, lines: List<String>): List<String> {
        var names = online
        for (raw in lines) {
            val m = line.find(raw) ?: continue
            val name = m.groupValues[1]
            names = if (m.groupValues[2] == "joined") {
                // A repeated join is ignored, so a name appears at most once.
                if (name in names) names else names + name
            } else {
                names - name
            }
        }
        return names
    }

    /** Only plain player names are accepted, so a name can never add
     *  anything else to the command that command() builds. */
    fun safe(name: String) = name.matches(Regex("[A-Za-z0-9_.\\-]{1,32}"))

    fun kick(name: String) = command("kick", name)
    fun ban(name: String) = command("ban", name)
    fun allow(name: String) = command("whitelist", "add", name)
    fun disallow(name: String) = command("whitelist", "remove", name)

    /**
     * Only the last word is checked; the earlier words are fixed by the callers above.
     */
    internal fun command(vararg words: String): String? =
        if (safe(words.last())) words.joinToString(" ") else null
}
