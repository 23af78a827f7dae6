package com.talredor.android

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talredor.stubs.Web
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass
        fun accountsOffline() {
            Web.start()
            // Unreachable accounts: the app's own offline rule lets it open.
            Web.accountsUp = false
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnHomeAndEachTabOpensItsScreen() {
        compose.onNodeWithText("TALREDOR").assertExists()
        compose.onNodeWithText("Host Minecraft from your phone").assertExists()
        for ((tab, title) in listOf("Players" to "PLAYERS", "Files" to "FILES", "Plugins" to "PLUGINS", "More" to "MORE")) {
            compose.onAllNodesWithText(tab)[0].performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText(title)[0].assertExists()
        }
        // Android 13 and later: the app asks to post its notifications.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
