package com.talredor.android

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talredor.stubs.Web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun onMobileDataTheBannerShowsAndTheLimitAndSaverAreKept() {
        Web.accountsUp = false
        network(metered = true)
        launchApp()
        compose.onNodeWithText("You're on mobile data right now", substring = true).assertExists()
        // Nothing installed yet: the phone check comes first.
        compose.onNodeWithText("YOUR PHONE").assertExists()

        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("1 GB").performScrollTo().performClick()
        assertEquals(1_000, Prefs(ctx).dataLimitMb)
        compose.onNodeWithText("Wi‑Fi only").performScrollTo().performClick()
        assertEquals(DataLogic.WIFI_ONLY, Prefs(ctx).dataLimitMb)
        compose.onAllNodes(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0]
            .performScrollTo().performClick()
        assertTrue(Prefs(ctx).dataSaver)
    }
}
