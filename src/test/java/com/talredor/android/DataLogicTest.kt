package com.talredor.android

import org.junit.Assert.assertEquals
import org.junit.Test

class DataLogicTest {
    @Test
    fun hostCheckGatesOnlyMeteredLinks() {
        val mb = DataLogic.MB
        assertEquals(DataLogic.HostCheck.OK, DataLogic.hostCheck(DataLogic.WIFI_ONLY, 0, 0, metered = false))
        assertEquals(DataLogic.HostCheck.WIFI_ONLY, DataLogic.hostCheck(DataLogic.WIFI_ONLY, 0, 0, metered = true))
        assertEquals(DataLogic.HostCheck.OK, DataLogic.hostCheck(500, 0, 499 * mb, metered = true))
        assertEquals(DataLogic.HostCheck.OVER_LIMIT, DataLogic.hostCheck(500, 0, 500 * mb, metered = true))
        // The day's bonus raises the cap.
        assertEquals(DataLogic.HostCheck.OK, DataLogic.hostCheck(500, 250, 700 * mb, metered = true))
        assertEquals(DataLogic.HostCheck.OK, DataLogic.hostCheck(DataLogic.UNLIMITED, 0, 9_000 * mb, metered = true))
    }

    @Test
    fun counterRollsOverAtANewDay() {
        val c = DataLogic.add(DataLogic.Counters("2026-01-01", 10, 20, 250), "2026-01-02", 5, metered = true)
        assertEquals(DataLogic.Counters("2026-01-02", 5, 0, 0), c)
        assertEquals(0L, DataLogic.delta(-1, 100))
        assertEquals(7L, DataLogic.delta(100, 7))
    }
}
