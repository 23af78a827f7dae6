package com.talredor.android

/**
 * Scores a phone from its memory, storage, cores and Android version, so an
 * unsuitable phone is told why before any download. All inputs are plain
 * values so this is testable; the caller reads them from the OS.
 */
object PhoneCheck {

    /**
     * Declaration order is the severity order: check() takes the worst item by maxOf, so
     * reordering these constants changes every verdict.
     */
    enum class Level { GOOD, OK, WARN, BAD }

    data class Item(val title: String, val detail: String, val level: Level)

    data class Report(
        val items: List<Item>,
        val verdict: Level,
        val summary: String,
        val players: Int,
    )

    // Free space needed to set up, and the amount that leaves room to grow.
    const val NEEDED_BYTES = 1_200_000_000L
    /**
     * At least NEEDED_BYTES rates storage WARN, and at least this rates it GOOD.
     */
    private const val COMFORT_BYTES = 2_500_000_000L

    fun check(ramMb: Int, cores: Int, freeBytes: Long, sdk: Int): Report {
        val items = mutableListOf<Item>()

        // Memory: below the lowest step Android is likely to close the server.
        val gb = "%.1f".format(ramMb / 1024f)
        items += Item(
            t("Memory"),
            when {
                ramMb >= 7_000 -> t("{gb} GB of RAM: plenty. A big server is fine.", "gb" to gb)
                ramMb >= 3_400 -> t("{gb} GB of RAM: good for a small server with friends.", "gb" to gb)
                ramMb >= 2_400 -> t("{gb} GB of RAM: it works, but keep to a few players and close other apps.", "gb" to gb)
                else -> t("{gb} GB of RAM is very little. Android may close the server when you open other apps.", "gb" to gb)
            },
            when {
                // Memory is never rated OK: from 3_400 MB up it is GOOD, and 7_000 only changes
                // the wording.
                ramMb >= 3_400 -> Level.GOOD
                ramMb >= 2_400 -> Level.WARN
                else -> Level.BAD
            },
        )

        // Storage: enough to install, with room to grow.
        items += Item(
            t("Storage"),
            when {
                freeBytes >= COMFORT_BYTES -> t("{gb} GB free: enough.", "gb" to "${gb(freeBytes)}")
                freeBytes >= NEEDED_BYTES -> t(
                    "{gb} GB free: enough to start, but the world grows. Free some space soon.", "gb" to "${gb(freeBytes)}",
                )
                else -> t("Only {gb} GB free. Setting up needs about 1.2 GB. Free some space first.", "gb" to "${gb(freeBytes)}")
            },
            when {
                freeBytes >= COMFORT_BYTES -> Level.GOOD
                freeBytes >= NEEDED_BYTES -> Level.WARN
                else -> Level.BAD
            },
        )

        // Cores: more is better, but four is still workable.
        items += Item(
            t("Processor"),
            when {
                cores >= 8 -> t("{n} cores: fast.", "n" to cores)
                cores >= 6 -> t("{n} cores: good.", "n" to cores)
                cores >= 4 -> t("{n} cores: fine for a small server.", "n" to cores)
                else -> t("{n} cores: slow. Expect lag with more than one or two players.", "n" to cores)
            },
            when {
                // Cores alone can never make the verdict BAD; the worst they give is WARN.
                cores >= 6 -> Level.GOOD
                cores >= 4 -> Level.OK
                else -> Level.WARN
            },
        )

        // Android version: below Android 10 it works, but is rated lower.
        items += Item(
            t("Android"),
            if (sdk >= 29) t("Android {v}: supported.", "v" to androidName(sdk)) else t(
                "Android {v}: works, but older phones are slower and close background apps sooner.",
                "v" to androidName(sdk),
            ),
            if (sdk >= 29) Level.GOOD else Level.OK,
        )

        // Every item is GOOD, OK, WARN or BAD, so the verdict is the single worst item. One BAD
        // item makes the whole phone BAD.
        val worst = items.maxOf { it.level }
        // The two top tiers need enough cores too. For example, 8_000 MB with 4 cores falls to the
        // 3_400 step and gives 5.
        val players = when {
            ramMb >= 7_000 && cores >= 8 -> 15
            ramMb >= 5_500 && cores >= 6 -> 8
            ramMb >= 3_400 -> 5
            ramMb >= 2_400 -> 3
            else -> 1
        }
        val summary = when (worst) {
            Level.GOOD -> t("This phone is a good host. About {n} friends can play at once.", "n" to players)
            Level.OK -> t("This phone can host. About {n} friends can play at once.", "n" to players)
            Level.WARN -> t("This phone can host, with limits. Plan for about {n} friends at once.", "n" to players)
            // Only this summary leaves out the player count, although Report still carries it.
            Level.BAD -> t("This phone may struggle. See what to fix below.")
        }
        return Report(items, worst, summary, players)
    }

    /**
     * Decimal GB here, unlike the RAM figure, so NEEDED_BYTES prints as "1.2", as the storage
     * message says.
     */
    private fun gb(bytes: Long) = "%.1f".format(bytes / 1e9f)

    /**
     * Any sdk below 27 reads as "8".
     */
    fun androidName(sdk: Int) = when {
        sdk >= 35 -> "15"
        sdk == 34 -> "14"
        sdk == 33 -> "13"
        sdk == 32 || sdk == 31 -> "12"
        sdk == 30 -> "11"
        sdk == 29 -> "10"
        sdk == 28 -> "9"
        sdk == 27 -> "8.1"
        else -> "8"
    }
}
