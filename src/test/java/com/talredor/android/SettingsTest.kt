/*
 * A Robolectric test of the settings screen checks three things. Typed values are clamped before
 * SAVE writes them into server.properties, and hardcore forces the difficulty. Turning player
 * accounts off, after its confirm dialog, sets online-mode and enforce-secure-profile to false.
 * The High-end profile is stored in Prefs.
 */
package com.talredor.android

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talredor.stubs.Web
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The [index]th checkbox or switch on the screen. */
    private fun toggle(role: Role, index: Int) =
        compose.onAllNodes(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, role))[index].performScrollTo().performClick()

    @Test
    fun settingsAreClampedAndWrittenAndCrackedPlayersAreAllowed() {
        Web.accountsUp = false
        val files = installPaper()
        val props = File(files.server, "server.properties")
        launchApp()
        compose.onAllNodesWithText("SETTINGS")[0].performScrollTo().performClick()
        compose.onNodeWithText("GAMEPLAY").assertExists()

        // 500 is over the limit and is saved as 100, and an empty view distance is saved as 6.
        compose.onNode(hasSetTextAction() and hasText("Max players", substring = true)).performScrollTo().performTextReplacement("500")
        compose.onNode(hasSetTextAction() and hasText("View distance", substring = true)).performScrollTo().performTextReplacement("")
        toggle(Role.Checkbox, 0) // hardcore, the first of the switches under GAMEPLAY
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        // Waits up to five seconds for the file, since the check reads the written properties and
        // not the screen.
        compose.waitUntil(5_000) { ServerProps.read(props)["max-players"] == "100" }
        val saved = ServerProps.read(props)
        // Turning hardcore on also saves difficulty as hard.
        assertEquals(listOf("100", "6", "true", "hard"), listOf("max-players", "view-distance", "hardcore", "difficulty").map { saved[it] })

        toggle(Role.Switch, 0) // player accounts
        // With the dialog open the label appears twice, and the second match is the one clicked.
        compose.onAllNodesWithText("Allow cracked players")[1].performClick()
        compose.waitUntil(5_000) { ServerProps.read(props)["online-mode"] == "false" }
        // Turning accounts off sets enforce-secure-profile to false along with online-mode.
        assertEquals("false", ServerProps.read(props)["enforce-secure-profile"])

        compose.onNodeWithText("High-end").performScrollTo().performClick()
        // The High-end choice is stored as high.
        assertEquals("high", Prefs(ctx).profile)
    }
}
