package com.talredor.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talredor.stubs.Web
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = stopGame()

    @Test
    fun playStartsTheGameAndStopsAtTheAccountGate() {
        Web.accountsUp = false
        installPaper()
        launchApp()
        compose.onNodeWithText("PLAY").performScrollTo().performClick()
        compose.shows("ONLINE")
        assertTrue(ServerService.isAlive(ctx))
        // Going public is the next step, and the account gate keeps a signed-out install private:
        // playing ends with the running server's own controls.
        compose.shows("RESTART")
        assertFalse(TunnelService.state.value.on)

        // The battery guide comes with a running server, once.
        compose.onNodeWithText("KEEP IT RUNNING WITH THE SCREEN OFF").performScrollTo()
        compose.onNodeWithText("CONSOLE").performScrollTo().performClick()
        compose.shows("Done (")
    }

    @Test
    fun aGameThatDiesAtStartIsOfferedTheFixFromItsLog() {
        Web.accountsUp = false
        val files = installPaper()
        // Another program holds the game's port.
        ServerSocket(25565, 1, InetAddress.getByName("localhost")).use {
            ServerService.send(ctx, "start") { putExtra("ram", 1024) }
            waitFor("the game to give up") { "FAILED TO BIND" in files.log.readText() && !ServerService.isAlive(ctx) }
        }
        launchApp()
        compose.shows("Something went wrong")
        // With the port free again, the fix starts the game.
        compose.onNodeWithText("FIX AND RESTART").performScrollTo().performClick()
        compose.shows("ONLINE")
    }
}
