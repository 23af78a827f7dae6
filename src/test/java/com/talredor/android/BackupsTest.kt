package com.talredor.android

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talredor.stubs.Web
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = stopGame()

    private fun runner(files: Files) = BackupRunner(BackupPlace.of(files), ServerService.appBuild(ctx))

    private fun zip(vararg entries: Pair<String, ByteArray>): Uri {
        val f = File(ctx.cacheDir, "picked-${System.nanoTime()}.zip")
        ZipOutputStream(f.outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
        return Uri.fromFile(f)
    }

    private fun levelDat() = java.io.ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write("level".toByteArray()) } }.toByteArray()

    @Test
    fun backUpNowWhileTheGameRunsSavesFirst() {
        val files = installPaper()
        startGame(files)
        assertEquals("Stop the server to restore a backup.", BackupsLogic.restoreHint(ServerService.isAlive(ctx)))
        ServerService.send(ctx, "backup")
        val runner = runner(files)
        // Saving comes back on after the copy, once the status says done.
        waitFor("the backup") { runner.status().phase == "done" && "saving is now enabled" in files.log.readText() }
        val log = files.log.readLines()
        val off = log.indexOfFirst { "saving is now disabled" in it }
        val saved = log.indexOfFirst { "Saved the game" in it }
        val on = log.indexOfFirst { "saving is now enabled" in it }
        assertTrue("$off < $saved < $on", off in 0 until saved && saved < on)
        assertEquals(listOf("manual"), Backups.list(files.backups).map { it.reason })
        assertEquals("Backup saved.", BackupsLogic.result(runner.status()))
    }

    @Test
    fun theScreenBacksUpAStoppedServer() {
        Web.accountsUp = false
        val files = installPaper()
        startGame(files)
        stopGame()
        launchApp()
        compose.onAllNodesWithText("BACKUPS")[0].performScrollTo().performClick()
        compose.onNodeWithText("BACK UP NOW").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Backup saved.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("manual"), Backups.list(files.backups).map { it.reason })
    }

    @Test
    fun restoreImportDeleteAndRetention() = runBlocking {
        val files = installPaper()
        startGame(files)
        stopGame()
        val runner = runner(files)
        assertEquals("done", runner.run("manual", live = false).phase)
        val backup = Backups.list(files.backups).single()
        val world = File(files.server, "world")
        File(world, "changed.txt").writeText("after the backup")

        restoreBackup(runner, backup)
        assertEquals("Restored. Start the server to play on it.", BackupsLogic.result(runner.status()))
        assertFalse(File(world, "changed.txt").exists())
        assertTrue(File(world, "level.dat").isFile)
        assertEquals("world", ServerProps.read(File(files.server, "server.properties"))["level-name"] ?: "world")
        assertTrue(Backups.list(files.backups).any { it.reason == "before-restore" })

        val imported = importWorldStatus(ctx, zip("Faraway/level.dat" to levelDat(), "Faraway/notes.txt" to "hi".toByteArray()), runner)
        assertEquals("World imported. Start the server to play on it.", BackupsLogic.result(imported))
        assertEquals("hi", File(world, "notes.txt").readText())
        assertTrue(Backups.list(files.backups).any { it.reason == "before-import" })

        val items = mutableStateOf(Backups.list(files.backups))
        refreshBackupItems(files, backup, items)
        assertFalse(items.value.any { it.name == backup.name })

        repeat(3) { File(world, "tick$it").writeText("$it"); runner.run("auto", live = false) }
        coroutineScope { saveSettings(this, mutableStateOf(runner.settings()), runner, runner.settings().copy(keep = 1)) }
        assertEquals(1, Backups.list(files.backups).count { it.reason == "auto" })
    }

    @Test
    fun refusesWhatIsNotABackupOrNotSafe() {
        val files = installPaper()
        startGame(files)
        stopGame()
        val runner = runner(files)
        File(files.backups, "2020-01-01_10-00-00_manual.zip").apply { parentFile!!.mkdirs() }.writeText("not a zip")
        assertEquals("bad-backup", runner.restore("2020-01-01_10-00-00_manual.zip").code)
        assertEquals("bad-name", runner.restore("holiday.zip").code)
        assertEquals("no-world", importWorldStatus(ctx, zip("photo.jpg" to ByteArray(10)), runner).code)
        assertEquals("unsafe", importWorldStatus(ctx, zip("w/level.dat" to levelDat(), "w/../../../escape.txt" to ByteArray(1)), runner).code)
        assertFalse(File(files.server.parentFile, "escape.txt").exists())
        assertTrue(File(files.server, "world/level.dat").isFile)
    }
}
