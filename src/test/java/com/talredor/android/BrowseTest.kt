package com.talredor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import com.talredor.stubs.Web
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall phone, so the list keeps room below the banners.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BrowseTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Searches and waits until the list holds just the one hit. */
    private fun search(words: String, hit: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(words)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("INSTALL").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(hit).assertExists()
    }

    @Test
    fun searchLoadMoreInstallWithItsLibraryConfirmABigOneAndRemove() {
        Web.accountsUp = false
        val files = installPaper()
        // On mobile data, with the default daily limit.
        network(metered = true)
        launchApp()
        compose.onNodeWithText("Plugins").performClick()
        // The first page, a full one, ends in its Load more row.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Load more")) }.isSuccess }
        compose.onNodeWithText("Load more").performClick()
        // The second page is the last: all 30 are listed and there is no more to load.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Load more").fetchSemanticsNodes().isEmpty() }
        for (title in listOf("Tiny Tweak 24", "Trail Markers", "AuthMe")) compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))

        search("Trail", "Trail Markers")
        compose.onNodeWithText("INSTALL").performClick()
        compose.waitUntil(15_000) { Modrinth.installed(files).size == 2 }
        assertEquals(setOf("Core Lib", "Trail Markers"), Modrinth.installed(files).map { it.title }.toSet())
        shows("Start the server to load your changes.")

        search("Big", "Big Maps")
        compose.onNodeWithText("INSTALL").performClick()
        shows("tap INSTALL again to download it anyway")
        assertFalse(Modrinth.isInstalled(files, "b1gMaps1"))
        compose.onNodeWithText("INSTALL").performClick()
        compose.waitUntil(30_000) { Modrinth.isInstalled(files, "b1gMaps1") }

        compose.onNodeWithText("Installed (3)").performClick()
        compose.onAllNodesWithText("REMOVE")[0].performClick()
        compose.waitUntil(5_000) { Modrinth.installed(files).size == 2 }
        assertEquals(2, files.plugins.listFiles()!!.count { it.name.endsWith(".jar") })
    }
}
