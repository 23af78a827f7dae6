/*
 * Robolectric tests of the local server through ServerService and the Game from the stubs package:
 * installing, starting, console commands, a join and a kick, the whitelist, stopping from the
 * notification and deleting. A second test covers the Players screen's answers to whitelist adds.
 * Commands go to the service as intents, and the results are read back from the game's log file,
 * which Players and Whitelist turn into app state.
 */
package com.talredor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talredor.stubs.Player
import com.talredor.stubs.Services
import com.talredor.stubs.Web
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = stopGame()

    /**
     * Hands one console line to ServerService; it reaches the log only after a later waitFor
     * delivers the intent.
     */
    private fun command(line: String?) = ServerService.send(ctx, "command") { putExtra("line", line) }

    /**
     * Every log line from offset 0, the first part of what tail returns.
     */
    private fun lines(files: Files) = tail(files.log.path, 0L).first

    @Test
    fun installsStartsAndRunsTheConsoleAndPlayers() {
        val files = installPaper()
        assertTrue(files.jreReady && files.serverReady)
        // The install also writes eula=true and a server.properties with the default port 25565.
        assertEquals("paper" to "1.21.4", files.type to files.version)
        assertEquals("eula=true", File(files.server, "eula.txt").readText().trim())
        assertEquals("25565", ServerProps.read(File(files.server, "server.properties"))["server-port"])

        startGame(files)
        assertEquals(0, pingLocalJson()!!.optInt("players"))
        // With the game alive, deletion is blocked with RUNNING.
        assertEquals(ServerDelete.Block.RUNNING, ServerDelete.blocker(ServerService.isAlive(ctx), false))

        command("say hello friends")
        waitFor("the chat line") { lines(files).any { it.endsWith("[Server] hello friends") } }

        Player("localhost", 25565, "Steve").use {
            // Players.apply, starting from an empty list, replays every join and leave in the log:
            // Steve after the join, nobody after the kick.
            waitFor("Steve to join") { Players.apply(emptyList(), lines(files)) == listOf("Steve") }
            command(Players.kick("Steve"))
            waitFor("Steve to be kicked") { Players.apply(emptyList(), lines(files)).isEmpty() }
        }

        // The same add twice: ADDED, then ALREADY, so answer must go by the later reply even
        // though "Added Alex" is still in the log.
        command(Whitelist.addCommand("Alex", bedrock = false))
        waitFor("the whitelist reply") { Whitelist.answer(lines(files)) == Whitelist.Result.ADDED }
        assertEquals(listOf("Alex"), Whitelist.names(File(files.server, "whitelist.json").readText()))
        command(Whitelist.addCommand("Alex", bedrock = false))
        waitFor("the second reply") { Whitelist.answer(lines(files)) == Whitelist.Result.ALREADY }

        // The running notification's own Stop action stops the game.
        val running = shadowOf(Services.get(ServerService::class.java)).lastForegroundNotification
        // The foreground notification carries exactly one action, and firing its saved intent
        // stops the game.
        val stop = running.actions.single()
        assertEquals("Stop server", stop.title)
        ctx.startService(shadowOf(stop.actionIntent).savedIntent)
        waitFor("the game to stop") { !ServerService.isAlive(ctx) }
        assertTrue(lines(files).any { "Stopping the server" in it })
        // Deletion comes only after the stop and removes the server folder.
        assertTrue(ServerDelete.delete(ctx.filesDir))
        assertFalse(files.server.exists())
    }

    @Test
    fun aWhitelistCommandIsAnsweredOnlyByItsOwnReply() {
        Web.accountsUp = false
        startGame(installPaper())
        launchApp()
        compose.onNodeWithText("Players").performClick()
        compose.shows("Nobody is online yet.")
        fun add(name: String) {
            compose.onNode(hasSetTextAction() and hasText("Player name")).performTextReplacement(name)
            compose.onNodeWithText("ADD").performClick()
        }
        // ab is shorter than three characters, so the game answers that the player does not exist,
        // and the screen turns that into its can't-find message.
        add("ab")
        compose.shows("The server can't find that player.")
        // Floodgate isn't installed, so the server has no reply of its own to this one.
        add(".BedrockBen")
        // With no reply of its own in the log, the add ends with this message rather than taking
        // an earlier reply.
        compose.shows("The server didn't answer.")
    }
}
