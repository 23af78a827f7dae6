/*
 * Robolectric tests of the opened app: the home screen, each tab's screen, the notification
 * permission request, and the support screen's copy and tip buttons. The accounts service is set
 * down once in @BeforeClass, ahead of the activity rule, which launches MainActivity for every
 * test.
 */
package com.talredor.android

import android.Manifest
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talredor.stubs.Web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * Launches MainActivity before each test, after accountsOffline has already run for the class.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnHomeAndEachTabOpensItsScreen() {
        compose.onNodeWithText("TALREDOR").assertExists()
        compose.onNodeWithText("Host Minecraft from your phone").assertExists()
        // Each tab label with the title its screen shows; [0] takes the first match, since a label
        // can appear more than once.
        for ((tab, title) in listOf("Players" to "PLAYERS", "Files" to "FILES", "Plugins" to "PLUGINS", "More" to "MORE")) {
            compose.onAllNodesWithText(tab)[0].performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText(title)[0].assertExists()
        }
        // Android 13 and later: the app asks to post its notifications.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun theSupportScreenShowsCopiesAndPaysOneUpiId() {
        compose.onAllNodesWithText("More")[0].performClick()
        compose.onNodeWithText("TIP, SPONSORS & RECOMMENDED HOSTING →").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Copy").performClick()
        // The copied text is the UPI ID itself: it shows on screen and is the pa parameter of the
        // 20-rupee pay link.
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText(clip).assertExists()
        assertTrue(SupportLogic.upiUri(20).startsWith("upi://pay?pa=$clip&"))
        // No UPI app here: a tip copies the id instead and says which.
        compose.onNodeWithText("₹20").performClick()
        // Matched as a substring, since the message goes on past the copied ID.
        compose.onNodeWithText("the UPI ID $clip was copied", substring = true).assertExists()
    }
}
