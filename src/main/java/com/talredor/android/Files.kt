/*
 * Builds all app paths from the context's internal files and cache directories. It answers server
 * type, version and readiness questions by checking the disk on every property read, so each
 * answer reflects the current files rather than a cached value.
 */
package com.talredor.android

import android.content.Context
import java.io.File

/* On-disk locations used by the app. */
class Files(ctx: Context) {
    val jre = File(ctx.filesDir, "jre25")
    val server = File(ctx.filesDir, "server")
    val jar = File(server, "server.jar")
    val plugins = File(server, "plugins")
    val mods = File(server, "mods")
    val log = File(ctx.filesDir, "console.log")
    val backups = File(ctx.filesDir, "backups")
    val tmp = File(ctx.cacheDir, "jvm-tmp")

    val type: String
        /* Which server flavour is installed: "paper" (default) or "fabric". */
        get() {
            // A missing file, or any trimmed content other than exactly "fabric", yields "paper".
            val f = File(server, "talredor-type.txt").takeIf { it.isFile }
            return if (f != null && f.readText().trim() == "fabric") "fabric" else "paper"
        }

    val version: String
        /* Recorded server version, or empty if none. */
        get() {
            val f = File(server, "talredor-version.txt").takeIf { it.isFile }
            // If the version file is absent, the result is an empty string.
            return f?.readText()?.trim().orEmpty()
        }

    /**
     * The runtime counts as ready only when both lib/libjli.so and release exist under jre.
     */
    val jreReady: Boolean
        get() = File(jre, "lib/libjli.so").isFile && File(jre, "release").isFile

    val serverReady: Boolean
        get() = jar.isFile

    /**
     * A missing plugins folder makes listFiles return null, and the == true comparison turns that
     * into false. The prefix match ignores case.
     */
    val bedrockReady: Boolean
        get() = plugins.listFiles()?.any { it.name.startsWith("Geyser", true) } == true

    val bedrockComplete: Boolean
        /* Geyser + Floodgate installed (Paper plugins or Fabric mods). */
        get() {
            // Names from both folders are pooled and lowercased, and a missing folder contributes
            // nothing. Geyser in plugins and Floodgate in mods therefore still count as complete.
            val names = sequenceOf(plugins, mods).flatMap { it.listFiles()?.asSequence().orEmpty() }.map { it.name.lowercase() }.toList()
            return names.any { it.startsWith("geyser") } && names.any { it.startsWith("floodgate") }
        }
}
