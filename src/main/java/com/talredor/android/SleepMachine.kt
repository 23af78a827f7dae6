package com.talredor.android

/** Where the game stands while the tunnel holds its address. */
enum class SleepPhase { AWAKE, ASLEEP, WAKING }

/** What the tunnel must do after a [SleepMachine.tick]. */
enum class SleepAction { SLEEP, START, TELL_AWAKE, WAKE_FAILED, NONE }

object SleepLogic {
    /** Who is on the game, from the console log of its current run. */
    fun online(logText: String): List<String> = Players.apply(emptyList(), logText.lines())
}

/**
 * Sleep when idle, wake when a friend joins: stops the game after [SleepSettings.idleMin] minutes
 * with nobody on it, starts it again on [wake], and tells the relay once it answers again.
 */
class SleepMachine(private val clock: () -> Long = System::currentTimeMillis) {
    companion object {
        /** How long a woken game has to answer its status ping. */
        const val WAKE_TIMEOUT_MS = 3 * 60_000L
    }

    var phase = SleepPhase.AWAKE
        private set
    private var idleSince: Long? = null
    private var wakeAt = 0L
    private var startPending = false

    /** A friend is trying to join (or the user pressed Wake now); acted on at the next tick. */
    @Synchronized
    fun wake() {
        if (phase != SleepPhase.ASLEEP) return
        phase = SleepPhase.WAKING
        wakeAt = clock()
        startPending = true
    }

    @Synchronized
    fun reset() {
        phase = SleepPhase.AWAKE
        idleSince = null
        startPending = false
    }

    /**
     * [wakeable]: the relay can hold the address while the game sleeps; [players]: the status
     * ping's count, null when it failed; [online]: the count from the log.
     */
    @Synchronized
    fun tick(settings: SleepSettings, wakeable: Boolean, alive: Boolean, players: Int?, online: Int, backupBusy: Boolean): SleepAction {
        val now = clock()
        return when (phase) {
            SleepPhase.AWAKE -> {
                // Only a game that answers with nobody on it, and no backup running, is idle.
                if (!settings.auto || !wakeable || !alive || backupBusy || players != 0 || online > 0) {
                    idleSince = null
                    return SleepAction.NONE
                }
                val since = idleSince ?: now.also { idleSince = it }
                if (now - since < settings.idleMin * 60_000L) return SleepAction.NONE
                phase = SleepPhase.ASLEEP
                idleSince = null
                SleepAction.SLEEP
            }
            SleepPhase.ASLEEP -> SleepAction.NONE
            SleepPhase.WAKING -> when {
                startPending -> { startPending = false; SleepAction.START }
                alive && players != null -> { phase = SleepPhase.AWAKE; SleepAction.TELL_AWAKE }
                now - wakeAt >= WAKE_TIMEOUT_MS -> { phase = SleepPhase.ASLEEP; SleepAction.WAKE_FAILED }
                else -> SleepAction.NONE
            }
        }
    }
}
