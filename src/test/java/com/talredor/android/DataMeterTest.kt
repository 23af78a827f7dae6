package com.talredor.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataMeterTest {
    @Test
    fun bonusAndDailyWarningPersistForToday() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        DataMeter.init(ctx)
        DataMeter.addBonus()
        DataMeter.addBonus()
        assertEquals(2 * DataLogic.BONUS_MB, DataMeter.usage.value.bonusMb)
        assertEquals(2 * DataLogic.BONUS_MB, ctx.getSharedPreferences("talredor_data", Context.MODE_PRIVATE).getInt("bonus_mb", 0))
        assertTrue(DataMeter.firstWarningToday())
        assertFalse(DataMeter.firstWarningToday())
    }
}
