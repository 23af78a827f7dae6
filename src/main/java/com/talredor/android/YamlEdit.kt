package com.talredor.android

import java.io.File

/**
 * Precise, line-based YAML edits for updating a handful of scalar values
 * while leaving every other line — comments, blank lines, formatting —
 * byte-for-byte untouched. This is a deliberately conservative editor, not a
 * full YAML round-tripper: if it can't find the key it was asked to change
 * (because the key doesn't exist, uses a construct this doesn't handle, etc.)
 * it returns null instead of changing anything.
 *
 * Search only walks indented context it has already descended *into* — so only
 * simple `key: scalar` lines between `Parent:` and its next
 * sibling-or-less-indented line count.
 */
object YamlEdit {
    // Captures: indent, key, whitespace after the colon, current value token,
    // and any trailing inline comment (kept out of the value as a single group).
    private val KEY = Regex("""^(\s*)([A-Za-z0-9_.\-]+):(\s*)(.*?)(\s+#.*)?$""")

    /**
     * Returns [text] with the scalar at [path] (e.g. listOf("Modules", "Pickup", "Enabled"))
     * set to [value], or null if that scalar couldn't be found safely.
     */
    fun set(text: String, path: List<String>, value: String): String? {
        // If any CRLF appears, every line is rejoined with CRLF, so a file with mixed endings
        // comes back all CRLF.
        val newline = if (text.contains("\r\n")) "\r\n" else "\n"
        val lines = text.split("\r\n", "\n").toMutableList()

        // Stack of (indent, key) for the keys we've already descended into.
        val stack = ArrayList<Pair<Int, String>>()

        for (i in lines.indices) {
            val line = lines[i]
            val trimmed = line.trim()
            // Sequence items are never matched, so keys inside a list can't be reached by any
            // path.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("- ")) continue

            val m = KEY.matchEntire(line) ?: continue
            val indent = m.groupValues[1].length
            val key = m.groupValues[2]
            val rest = m.groupValues[4]

            // Pop anything we've descended past (this indent isn't deeper than it).
            while (stack.isNotEmpty() && stack.last().first >= indent) stack.removeAt(stack.size - 1)

            val currentPath = stack.map { it.second } + key
            // Only the first line matching the full path is edited; a later duplicate key stays
            // untouched.
            if (currentPath == path) {
                // Only safe to replace a plain scalar on the same line; bail
                // otherwise (block scalars, flow collections, empty).
                if (rest.isEmpty() || rest.startsWith("{") || rest.startsWith("[") ||
                    rest == "|" || rest == ">"
                ) return null
                // Keeps the original spacing after the colon, or adds one space when there was
                // none: `Enabled:true` becomes `Enabled: false`.
                val beforeValue = m.groupValues[1] + key + ":" + m.groupValues[3].ifEmpty { " " }
                // The value is written exactly as given, with no quoting. An unmatched comment
                // group yields "", so nothing is appended.
                lines[i] = beforeValue + value + m.groupValues[5]
                return lines.joinToString(newline)
            }

            // This line could be `Key:` with nested indented content — descend by pushing.
            if (rest.isEmpty()) stack.add(indent to key)
        }
        return null
    }

    /**
     * Convenience for applying a batch of edits to one file. Reads the file,
     * applies every successful [set], and writes back once — skipping the write
     * entirely if no edit was applied.
     */
    fun apply(file: File, edits: List<Pair<List<String>, String>>): Int {
        if (!file.isFile) return 0
        var text = file.readText()
        var applied = 0
        for ((path, value) in edits) {
            // Each edit sees the text left by earlier ones; a path that isn't found is skipped
            // rather than aborting the batch.
            val updated = set(text, path, value) ?: continue
            text = updated
            applied++
        }
        if (applied > 0) file.writeText(text)
        return applied
    }
}
