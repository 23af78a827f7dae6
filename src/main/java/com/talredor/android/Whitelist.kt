package com.talredor.android

import java.util.Locale
import org.json.JSONArray

/**
 * The server whitelist: reading whitelist.json, the console commands that add
 * and remove players, and parsing the console's replies.
 */
object Whitelist {
    /** The sorted names from a whitelist.json body, or an empty list if it can't be read. */
    fun names(json: String): List<String> = runCatching {
        // A blank body reads as an empty array, and any parse failure yields an empty list.
        // Entries that are not objects or have no name are dropped.
        val arr = JSONArray(json.ifBlank { "[]" })
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.optString("name")?.takeIf { it.isNotBlank() }
        }.sortedBy { it.lowercase(Locale.ROOT) }
    }.getOrDefault(emptyList())

    /** Whether the server enforces the whitelist, read from server.properties. */
    fun isOn(props: Map<String, String>): Boolean =
        props["white-list"]?.trim()?.equals("true", ignoreCase = true) == true

    /**
     * The command that adds a name. A Bedrock player, or a name with a leading
     * dot, goes to Floodgate's fwhitelist without the dot; any other name goes
     * to the vanilla whitelist.
     */
    fun addCommand(name: String, bedrock: Boolean): String? =
        if (bedrock || name.startsWith(".")) Players.command("fwhitelist", "add", name.removePrefix("."))
        else Players.command("whitelist", "add", name)

    /**
     * The command that removes a name. A leading dot marks a Bedrock name, which
     * is removed through fwhitelist without the dot.
     */
    fun removeCommand(name: String): String? =
        if (name.startsWith(".")) Players.command("fwhitelist", "remove", name.removePrefix("."))
        else Players.command("whitelist", "remove", name)

    enum class Result {
        ADDED, ALREADY, NO_SUCH_PLAYER, REMOVED, NOT_LISTED,
        TURNED_ON, TURNED_OFF, ALREADY_ON, ALREADY_OFF,
    }

    /** The latest settled answer in a batch of console lines, or null while waiting. */
    fun answer(lines: List<String>): Result? {
        // Newest line first; lines that are not a whitelist reply are skipped.
        for (line in lines.asReversed()) {
            // Drops a log prefix ending in "]: "; a line without one is matched whole.
            val s = line.substringAfter("]: ", line)
            // The first recognised line from the end decides and returns at once, so an older
            // reply never overrides a newer one.
            return when {
                s.contains("already whitelisted", ignoreCase = true) -> Result.ALREADY
                s.contains("not whitelisted", ignoreCase = true) -> Result.NOT_LISTED
                // Both words are needed, so a "does not exist" line without "player" is skipped.
                s.contains("does not exist", ignoreCase = true) &&
                    s.contains("player", ignoreCase = true) -> Result.NO_SUCH_PLAYER
                // The prefix test is case-sensitive, unlike the phrase tests.
                s.startsWith("Added ") && s.contains("to the whitelist", ignoreCase = true) -> Result.ADDED
                s.startsWith("Removed ") && s.contains("from the whitelist", ignoreCase = true) -> Result.REMOVED
                s.contains("Whitelist is already turned on", ignoreCase = true) -> Result.ALREADY_ON
                s.contains("Whitelist is already turned off", ignoreCase = true) -> Result.ALREADY_OFF
                s.contains("Whitelist is now turned on", ignoreCase = true) -> Result.TURNED_ON
                s.contains("Whitelist is now turned off", ignoreCase = true) -> Result.TURNED_OFF
                else -> continue
            }
        }
        // Reached when no line is a known reply, including an empty batch.
        return null
    }

    /** What to show for a settled answer, plus whether it is not an error. */
    fun message(r: Result): Pair<String, Boolean> = when (r) {
        // Only NO_SUCH_PLAYER counts as an error; the already-listed and not-listed outcomes are
        // reported as success.
        Result.ADDED -> t("Added to the whitelist.") to true
        Result.ALREADY -> t("That player is already on the whitelist.") to true
        Result.NO_SUCH_PLAYER -> t("The server can't find that player. Check the spelling. A Java name needs the phone to be online so the server can look it up; for a Bedrock player (phone, console, Windows 10), tick Bedrock player.") to false
        Result.REMOVED -> t("Removed from the whitelist.") to true
        Result.NOT_LISTED -> t("That player is not on the whitelist.") to true
        Result.TURNED_ON -> t("Whitelist is on: only the players below can join.") to true
        Result.TURNED_OFF -> t("Whitelist is off: anyone can join.") to true
        Result.ALREADY_ON -> t("The whitelist was already on.") to true
        Result.ALREADY_OFF -> t("The whitelist was already off.") to true
    }
}
