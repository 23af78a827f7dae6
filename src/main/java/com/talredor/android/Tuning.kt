/*
 * Picks a performance level from a stored preference or from the device's RAM and core count. It
 * then turns that level and an optional saver mode into heap sizes, JVM flags, server.properties
 * values and dotted-path YAML edits. prepare applies these to a server directory: it compares a
 * key built from level and saver against the marker file, rewrites the profile properties, and
 * runs every YAML edit through YamlEdit when config/paper-global.yml exists. markProps and
 * applyProps update only the props entry of the marker, so a later prepare with the same key skips
 * the properties step.
 */
package com.talredor.android

import java.io.File

/**
 * Device-aware Paper server tuning: JVM flags, server.properties values and
 * YAML config edits chosen per performance level.
 */
object Tuning {

    /**
     * The id is what key() writes into the marker file, so changing an id makes prepare treat
     * existing servers as untuned and apply again.
     */
    enum class Level(val id: String, val label: String) {
        LOW("", ""),
        BALANCED("balanced", "Balanced"),
        HIGH("high", "High-end"),
    }

    data class Device(val ramMb: Int, val cores: Int)

    /** Known ids map to their level; unknown ids fall back to auto-detection. */
    fun resolve(pref: String, device: Device): Level = when (pref) {
        "" -> Level.LOW
        "high" -> Level.HIGH
        "balanced" -> Level.BALANCED
        else -> auto(device)
    }

    /** Conservative auto-detect: anything short of plenty of RAM and cores lands in LOW. */
    fun auto(device: Device): Level {
        // Both thresholds are strict: 4600 MB with 8 cores, or 6000 MB with 4 cores, still fall to
        // LOW.
        val roomy = device.ramMb > 4600 && device.cores > 4
        if (!roomy) return Level.LOW
        // Example: 12000 MB with 8 cores gives HIGH; 6000 MB with 8 cores gives BALANCED.
        return if (device.ramMb > 8800) Level.HIGH else Level.BALANCED
    }

    /** ~28% of device RAM, 256MB-aligned, clamped to [1024..4096]. */
    fun recommendedRamMb(device: Device): Int {
        // Integer math truncates before the 256 alignment: 6000 MB gives 1680, rounded down to
        // 1536; 3000 MB gives 840, raised to the 1024 floor; 20000 MB gives 5600, capped at 4096.
        val pct = device.ramMb * 28 / 100
        return (pct / 256 * 256).coerceIn(1024, 4096)
    }

    /**
     * Half of RAM is clamped before aligning down to 256. Both bounds are multiples of 256, so the
     * result stays inside them. Example: 7000 MB gives 3500, aligned to 3328.
     */
    fun maxRamMb(device: Device): Int =
        ((device.ramMb / 2).coerceIn(1024, 6144) / 256) * 256

    /** JVM flags: heap sizes, per-level GC flags and common runtime properties. */
    fun jvmFlags(level: Level, ramMb: Int, device: Device): List<String> {
        // The initial heap per level is lowered to ramMb when ramMb is smaller, so it never
        // exceeds ramMb: LOW with ramMb 200 gives 200.
        val initial = when (level) {
            Level.LOW -> 256
            Level.BALANCED -> 512
            Level.HIGH -> 1024
        }.coerceAtMost(ramMb)
        // Half the cores, clamped to [2, 4]: 8 cores gives 4 GC threads and 2 concurrent threads;
        // 2 cores gives 2 and 1.
        val gcThreads = (device.cores / 2).coerceIn(2, 4)
        val gcFlags = when (level) {
            // LOW uses the serial collector and two JIT compiler threads. Other levels get a 100
            // ms pause target and the thread counts computed above.
            Level.LOW -> listOf("-XX:+UseSerialGC", "-XX:CICompilerCount=2")
            else -> listOf(
                "",
                "-XX:MaxGCPauseMillis=100",
                "-XX:+ParallelRefProcEnabled",
                "-XX:ParallelGCThreads=$gcThreads",
                "-XX:ConcGCThreads=${(gcThreads / 2).coerceAtLeast(1)}",
            )
        }
        // Heap values come first, then the level's GC flags, then the flags shared by every level.
        return listOf(
            "",
            "$initial",
            "$ramMb",
        ) + gcFlags + listOf(
            "-XX:-UsePerfData", "-XX:+DisableExplicitGC",
            "-Djava.net.preferIPv4Stack=true",
            "-Dfile.encoding=UTF-8",
            "-Djava.awt.headless=true",
            "-Dterminal.jline=false",
            "-Dterminal.ansi=false",
            // lets Paper start on a Java version it doesn't recognize
            "-DPaper.IgnoreJavaVersion=true",
        )
    }

    /** server.properties values for a fresh server: identity, port and player cap
        plus the profile properties. */
    fun initialProps(level: Level, saver: Boolean = false): Map<String, String> {
        val maxPlayers = when (level) {
            Level.LOW -> "6"
            Level.BALANCED -> "10"
            Level.HIGH -> "20"
        }
        // The profile map is added on the right, so on any key clash its value would win over
        // these base values.
        val base = mapOf(
            "motd" to "A TalreDor phone server",
            "server-port" to "25565",
            "max-players" to maxPlayers,
            "online-mode" to "true",
            "enable-rcon" to "false",
            "sync-chunk-writes" to "false",
        )
        return base + profileProps(level, saver)
    }

    /** Distance and entity-range properties, safe to re-apply to an existing server. */
    fun profileProps(level: Level, saver: Boolean = false): Map<String, String> {
        // Saver mode overrides the level for view distance: 3 on LOW, 4 on BALANCED and HIGH.
        val view = when {
            saver -> when (level) { Level.LOW -> "3"; else -> "4" }
            else -> when (level) {
                Level.LOW -> "4"
                Level.BALANCED -> "6"
                Level.HIGH -> "8"
            }
        }
        // Saver pins simulation distance to 3 for every level, the same value as LOW without
        // saver.
        val simulation = when {
            saver -> "3"
            else -> when (level) {
                Level.LOW -> "3"
                Level.BALANCED -> "4"
                Level.HIGH -> "6"
            }
        }
        // With saver, the broadcast percentage is 50 at every level; without it, 60, 80 or 100.
        val entityRange = if (saver) "50" else when (level) {
            Level.LOW -> "60"
            Level.BALANCED -> "80"
            Level.HIGH -> "100"
        }
        return mapOf(
            "view-distance" to view,
            "simulation-distance" to simulation,
            "entity-broadcast-range-percentage" to entityRange,
            "pause-when-empty-seconds" to "30",
        )
    }

    // ---- YAML edits: (file, dotted key path, value)

    private fun p(file: String, path: String, value: Any) =
        Triple(file, path.split('.'), value.toString())

    /**
     * Returns one of three values by level; yamlEdits always passes them in LOW, BALANCED, HIGH
     * order.
     */
    private fun <T> pick(level: Level, low: T, balanced: T, high: T): T = when (level) {
        Level.LOW -> low
        Level.BALANCED -> balanced
        Level.HIGH -> high
    }

    /**
     * Each triple is (file relative to the server directory, key path split on dots, value as
     * text). In saver mode the animals and monsters tracking paths appear twice, and the saver
     * values 24 and 32 come later in the list than the per-level ones.
     */
    fun yamlEdits(level: Level, saver: Boolean = false): List<Triple<String, List<String>, String>> =
        listOf(
            p("config/paper-global.yml", "chunk-system.worker-threads", pick(level, 1, 2, 3)),
            p("config/paper-global.yml", "chunk-system.io-threads", pick(level, 1, 1, 2)),
            p("config/paper-world-defaults.yml", "chunks.max-auto-save-chunks-per-tick",
                pick(level, 6, 8, 16)),
            p("config/paper-world-defaults.yml", "environment.optimize-explosions", "true"),
            // tick-rates are intervals: higher values tick less often
            p("config/paper-world-defaults.yml", "tick-rates.mob-spawner",
                pick(level, 3, 2, 1)),
            p("config/paper-world-defaults.yml", "tick-rates.container-update",
                pick(level, 4, 3, 1)),
            p("config/paper-world-defaults.yml", "tick-rates.grass-spread",
                pick(level, 4, 4, 1)),

            p("bukkit.yml", "spawn-limits.monsters", pick(level, 30, 50, 70)),
            p("bukkit.yml", "spawn-limits.animals", pick(level, 6, 10, 15)),
            p("bukkit.yml", "spawn-limits.water-animals", pick(level, 3, 4, 5)),
            p("bukkit.yml", "spawn-limits.ambient", pick(level, 1, 2, 15)),

            // shorter activation range keeps far mobs dormant
            p("spigot.yml", "world-settings.default.entity-activation-range.animals",
                pick(level, 12, 16, 32)),
            p("spigot.yml", "world-settings.default.entity-activation-range.monsters",
                pick(level, 20, 24, 32)),
            p("spigot.yml", "world-settings.default.entity-activation-range.misc",
                pick(level, 4, 8, 16)),
            p("spigot.yml", "world-settings.default.entity-tracking-range.animals",
                pick(level, 32, 48, 48)),
            p("spigot.yml", "world-settings.default.entity-tracking-range.monsters",
                pick(level, 32, 48, 48)),
        ) + if (saver) listOf(
            p("spigot.yml", "world-settings.default.entity-tracking-range.players", 32),
            p("spigot.yml", "world-settings.default.entity-tracking-range.animals", 24),
            p("spigot.yml", "world-settings.default.entity-tracking-range.monsters", 32),
            p("spigot.yml","world-settings.default.entity-tracking-range.misc", 16),
            p("spigot.yml", "world-settings.default.entity-tracking-range.other", 32),
        ) else listOf(
            p("spigot.yml", "world-settings.default.entity-tracking-range.players", 48),
            p("spigot.yml","world-settings.default.entity-tracking-range.misc", 32),
            p("spigot.yml","world-settings.default.entity-tracking-range.other", 64),
        )

    // ---- marker file: records which tuning was last applied, so it reruns only on change.

    private fun marker(server: File) = File(server, "talredor-tuning.txt")

    /**
     * Each line is split at its first '=' only. Lines without '=' are dropped, and a repeated key
     * keeps its last value. A missing file yields an empty map, so prepare treats everything as
     * unapplied.
     */
    private fun readMarker(server: File): Map<String, String> {
        val f = marker(server)
        if (!f.isFile) return emptyMap()
        return f.readLines().mapNotNull {
            val parts = it.split('=', limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
    }

    private fun writeMarker(server: File, m: Map<String, String>) {
        // Rewrites the whole file from the map, one key=value per line, with a trailing newline.
        marker(server).writeText(m.entries.joinToString("\n") { "${it.key}=${it.value}" } + "\n")
    }

    /**
     * The marker value is the level id with +saver appended in saver mode, e.g. high+saver;
     * prepare compares it verbatim.
     */
    private fun key(level: Level, saver: Boolean) = level.id + if (saver) "+saver" else ""

    /**
     * Records the props key without writing server.properties, so a following prepare with the
     * same level and saver skips the properties step.
     */
    fun markProps(server: File, level: Level, saver: Boolean = false) {
        writeMarker(server, readMarker(server) + ("props" to key(level, saver)))
    }

    /**
     * The properties are written before the marker, so an exception from ServerProps.write
     * propagates and leaves the marker unchanged.
     */
    fun applyProps(server: File, level: Level, saver: Boolean = false) {
        ServerProps.write(File(server, "server.properties"), profileProps(level, saver))
        writeMarker(server, readMarker(server) + ("props" to key(level, saver)))
    }

    /** Re-applies tuning only when the level (or saver mode) changed since the last
        run. Failures are ignored; YAML is marked done once any edit succeeded. */
    fun prepare(server: File, level: Level, saver: Boolean = false) {
        val want = key(level, saver)
        var marks = readMarker(server)
        // The key is recorded even if the write threw, so a failed properties write is not retried
        // under the same key.
        if (marks["props"] != want) {
            runCatching { ServerProps.write(File(server, "server.properties"), profileProps(level, saver)) }
            marks = marks + ("props" to want)
        }
        // YAML edits need an existing paper-global.yml. Without it the yaml entry stays unset, and
        // the edits are tried again on a later call.
        if (marks["yaml"] != want && File(server, "config/paper-global.yml").isFile) {
            var applied = 0
            for ((file, path, value) in yamlEdits(level, saver)) {
                // Each edit runs on its own, so one failing file does not stop the rest. A throw
                // counts as 0; otherwise the numbers returned by YamlEdit.apply are summed.
                applied += runCatching { YamlEdit.apply(File(server, file), listOf(path to value)) }.getOrDefault(0)
            }
            // A single successful edit is enough to mark yaml done, so edits that failed are not
            // retried until the key changes.
            if (applied > 0) {
                marks = marks + ("yaml" to want)
            }
        }
        // Both entries are written once, at the end. If this write fails, the next call redoes
        // both steps.
        runCatching { writeMarker(server, marks) }
    }
}
