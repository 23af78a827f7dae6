package com.talredor.android

import com.talredor.stubs.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private fun start() {
        TunnelService.send(ctx, TunnelService.ACTION_START)
        Services.deliver()
    }

    @Test
    fun goingPublicIsCheckedForDataThenForTheAccount() {
        Prefs(ctx).dataLimitMb = DataLogic.WIFI_ONLY
        DataMeter.init(ctx)
        network(metered = true)
        assertEquals(DataLogic.HostCheck.WIFI_ONLY, DataLogic.hostCheck(DataLogic.WIFI_ONLY, 0, 0, DataMeter.net.value.metered))
        start()
        // Wi-Fi only on mobile data: the service took itself down again.
        assertNull(Services.get(TunnelService::class.java))
        assertFalse(TunnelService.state.value.on)

        network(metered = false)
        start()
        // On Wi-Fi the data check passes; a fresh install isn't signed in, so the account gate refuses.
        assertFalse(AppAccount.mayHost(ctx))
        assertNull(Services.get(TunnelService::class.java))
        assertFalse(TunnelService.state.value.on)
    }
}
