/*
 * Robolectric tests of setup: changing the server version from the More screen, a Fabric install
 * with Bedrock and its mods, a download that fails its checksum, and merging into
 * server.properties. installServer is called directly, with fresh mutable state for its screen
 * values and a Ref that stays null when nothing went wrong. Files and Prefs read what the install
 * left on disk, so they can be checked right after.
 */
package com.talredor.android

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talredor.stubs.Web
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun anUpdateToAnotherVersionShowsOnMore() {
        Web.accountsUp = false
        installPaper("1.21.4")
        network(metered = false)
        launchApp()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Paper 1.21.4").assertExists()
        compose.onNodeWithText("CHANGE").performScrollTo().performClick()
        // Waits up to 15 seconds for the version list from Web to show 1.20.4.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("1.20.4").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("1.20.4").performScrollTo().performClick()
        compose.onNodeWithText("UPDATE / REPAIR").performScrollTo().performClick()
        // Up to 30 seconds for the update to finish; the label then names the new version, and
        // Files records it too.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Paper 1.20.4").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("1.20.4", Files(ctx).version)
    }

    @Test
    fun fabricWithBedrockGetsItsThreeMods() {
        Web.start()
        val files = Files(ctx)
        // An empty version in Prefs means none was picked.
        val prefs = Prefs(ctx).apply { version = "" }
        val problem = Ref.ObjectRef<String?>()
        val version = mutableStateOf("")
        installServer(files, ctx, prefs, problem, deviceOf(ctx), mutableStateOf(""), mutableStateOf("fabric"),
            version, mutableStateOf(true), mutableStateOf(""))
        // No problem set means the install went through.
        assertNull(problem.element)
        // No version picked: the newest stable one.
        assertEquals("1.21.4", version.value)
        assertEquals("fabric", files.type)
        assertTrue(files.bedrockComplete)
        // Fabric with Bedrock installs three mods: Fabric API plus Geyser and Floodgate.
        assertEquals(setOf("Fabric API", "Geyser", "Floodgate"), Modrinth.installed(files).map { it.title }.toSet())

        // removeBedrock takes away Geyser and Floodgate but keeps Fabric API.
        Setup.removeBedrock(files)
        assertFalse(files.bedrockComplete)
        assertEquals(listOf("Fabric API"), Modrinth.installed(files).map { it.title })
    }

    @Test
    fun aDamagedDownloadIsRefusedAndLeavesNothing() {
        Web.start()
        val dest = File(ctx.cacheDir, "jre.zip")
        val e = assertThrows(IOException::class.java) {
            Setup.download("https://dl-primary.example/jre/jre.zip", dest, "0".repeat(64), "Java", {})
        }
        assertTrue(e.message!!.contains("damaged"))
        // A refused download leaves neither the destination nor its .part file.
        assertFalse(dest.exists() || File(dest.path + ".part").exists())
        // Builds for a Paper version that doesn't exist make getJson throw IOException.
        assertThrows(IOException::class.java) { Setup.getJson("https://api.papermc.io/v2/projects/paper/versions/0.1/builds") }
    }

    @Test
    fun serverPropsMergeKeepsTheOtherLines() {
        val f = File(ctx.filesDir, "server.properties")
        f.writeText("#Minecraft server properties\nmotd=Old\\: one\nmax-players=10\n")
        // write replaces max-players in place and appends white-list, which was missing. The
        // comment line and the escaped motd line are left exactly as they were.
        ServerProps.write(f, mapOf("max-players" to "6", "white-list" to "true"))
        assertEquals("#Minecraft server properties\nmotd=Old\\: one\nmax-players=6\nwhite-list=true\n", f.readText())
        // read turns the escaped \: back into a colon, skips the comment line, and gives an empty
        // map for a missing file.
        assertEquals(mapOf("motd" to "Old: one", "max-players" to "6", "white-list" to "true"), ServerProps.read(f))
        assertEquals(emptyMap<String, String>(), ServerProps.read(File(ctx.filesDir, "missing")))
    }
}
