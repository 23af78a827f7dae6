/*
 * Checks, without Android, the rules behind going public: the sleep machine's idle timer and wake
 * cycle, reading who is online from log lines, the invite text, a notice's chat schedule and when
 * a network report counts as a move. Every SleepMachine reads time from the test's own now field,
 * so tests move the clock by hand instead of waiting. The idle helper is one tick with auto sleep
 * on, a wakeable session, a live server, nobody on and no backup running, and each named argument
 * overrides one of those.
 */
package com.talredor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PublicRulesTest {
    /**
     * Milliseconds handed to each SleepMachine through its clock lambda; adding to it is how a
     * test lets time pass.
     */
    private var now = 0L
    /**
     * Twenty idle minutes, so the first test sees SLEEP after 19 + 1 minutes of idle ticks.
     */
    private val sleep = SleepSettings(auto = true, idleMin = 20)
    private fun SleepMachine.idle(players: Int? = 0, online: Int = 0, alive: Boolean = true, busy: Boolean = false) =
        tick(sleep, wakeable = true, alive = alive, players = players, online = online, backupBusy = busy)

    @Test
    fun sleepsAfterIdleMinutesAndWakesOnAJoin() {
        val m = SleepMachine { now }
        assertEquals(SleepAction.NONE, m.idle())
        // Nineteen minutes after the first idle tick is still short of idleMin, so the tick
        // returns NONE.
        now += 19 * 60_000L
        assertEquals(SleepAction.NONE, m.idle())
        now += 60_000L
        // At exactly 20 minutes, equal to idleMin, the tick asks for SLEEP, so the limit is
        // reached at the full count and not one tick after it.
        assertEquals(SleepAction.SLEEP, m.idle())
        assertEquals(SleepPhase.ASLEEP, m.phase)
        // Asleep, nothing happens until someone wants in.
        assertEquals(SleepAction.NONE, m.idle(players = null, alive = false))
        m.wake()
        assertEquals(SleepPhase.WAKING, m.phase)
        // After wake(), the first tick with the server down asks for START, a tick with the server
        // alive but no player count yet waits, and the first tick with a count reports TELL_AWAKE.
        assertEquals(SleepAction.START, m.idle(players = null, alive = false))
        assertEquals(SleepAction.NONE, m.idle(players = null, alive = true))
        assertEquals(SleepAction.TELL_AWAKE, m.idle(players = 0))
        assertEquals(SleepPhase.AWAKE, m.phase)
    }

    @Test
    fun anyoneOnABackupOrAnOffSwitchKeepsItAwake() {
        val m = SleepMachine { now }
        // Each blocker breaks one idle condition: a player, someone online, a busy backup, an
        // unknown player count, auto sleep switched off, or a session that can't be woken.
        for (blocker in listOf<SleepMachine.() -> SleepAction>({ idle(players = 1) }, { idle(online = 1) }, { idle(busy = true) },
            { idle(players = null) }, { tick(sleep.copy(auto = false), true, true, 0, 0, false) }, { tick(sleep, false, true, 0, 0, false) })) {
            assertEquals(SleepAction.NONE, m.idle())
            now += 10 * 60_000L
            // The idle clock starts over after anything that isn't idle.
            assertEquals(SleepAction.NONE, m.blocker())
            // 10 + 15 = 25 minutes would pass idleMin, so NONE here shows the blocker restarted
            // the count.
            now += 15 * 60_000L
            assertEquals(SleepAction.NONE, m.idle())
        }
        assertEquals(SleepPhase.AWAKE, m.phase)
    }

    @Test
    fun aWakeThatNeverAnswersFailsBackToSleep() {
        val m = SleepMachine { now }
        m.wake()
        assertEquals(SleepPhase.AWAKE, m.phase) // awake already: nothing to wake
        // Twenty idle minutes put the machine to sleep, so the next wake() has something to wake.
        m.idle(); now += 20 * 60_000L; m.idle()
        m.wake()
        assertEquals(SleepAction.START, m.idle(alive = false, players = null))
        // A wake whose server is still not alive after WAKE_TIMEOUT_MS gives WAKE_FAILED and falls
        // back to ASLEEP.
        now += SleepMachine.WAKE_TIMEOUT_MS
        assertEquals(SleepAction.WAKE_FAILED, m.idle(alive = false, players = null))
        assertEquals(SleepPhase.ASLEEP, m.phase)
        m.reset()
        assertEquals(SleepPhase.AWAKE, m.phase)
    }

    @Test
    fun onlinePlayersComeFromTheLog() {
        // Steve joins and then leaves, while Alex only joins, so Alex is the only name left.
        val log = "[10:00:00 INFO]: Steve joined the game\n[10:00:01 INFO]: Alex joined the game\n[10:01:00 INFO]: Steve left the game\n"
        assertEquals(listOf("Alex"), SleepLogic.online(log))
    }

    @Test
    fun theInviteCarriesEveryAddress() {
        val text = Invite.build("mine.relayhost.example", "1.21.4", alsoWorks = "play.relayhost.example:40123",
            bedrockHost = "mine.relayhost.example", bedrockPort = 40123)
        assertTrue("Java Edition 1.21.4: mine.relayhost.example" in text)
        assertTrue("Also works: play.relayhost.example:40123" in text)
        assertTrue("Bedrock: mine.relayhost.example, port 40123" in text)
        // Without alsoWorks or a Bedrock address, the invite has neither line.
        val plain = Invite.build("play.relayhost.example:40123", "1.21.4")
        assertFalse("Also works" in plain || "Bedrock" in plain)
    }

    @Test
    fun aNoticePlansItsChatLinesAndANetworkMoveReconnects() {
        // A 420-second notice gives lines at 0, 120, 360 and 420 seconds (7, 5 and 1 minutes left,
        // then now), and the section sign is dropped from the text of every line.
        assertEquals(listOf(0 to "[TalreDor] Relay restart (in 7 minutes)", 120 to "[TalreDor] Relay restart (in 5 minutes)",
            360 to "[TalreDor] Relay restart (in 1 minute)", 420 to "[TalreDor] Relay restart (now)"),
            NoticeLogic.plan("Relay\u00a7 restart", 420, repeat = false))
        val moves = NetworkSwitch()
        // Network id 1 twice gives false both times, then id 2 gives true: the first report and a
        // repeat are not a move, but a different network is.
        assertEquals(listOf(false, false, true), listOf(1L, 1L, 2L).map(moves::available))
    }
}
