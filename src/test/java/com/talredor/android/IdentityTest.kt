package com.talredor.android

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talredor.go.mobile.Mobile
import com.talredor.stubs.Web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theBackupOpensOnlyWithItsPassphrase() {
        assertEquals(IdentityBackup.Problem.TOO_SHORT, IdentityBackup.passphraseProblem("short one"))
        assertEquals(IdentityBackup.Problem.TOO_SIMPLE, IdentityBackup.passphraseProblem("abababababababab"))
        assertNull(IdentityBackup.passphraseProblem("correct horse battery"))

        val token = Prefs(ctx).token
        val id = IdentityBackup.shortId(token)
        val blob = IdentityBackup.encrypt(token, "correct horse battery")
        assertFalse(blob.toString().contains(token))
        assertEquals(token, IdentityBackup.decrypt(blob, "correct horse battery", id))
        assertNull(IdentityBackup.decrypt(blob, "correct horse battatry", id))
        assertNull(IdentityBackup.decrypt(blob, "correct horse battery", IdentityBackup.shortId(Mobile.newToken())))
    }

    @Test
    fun theCodeIsCopiedAndATypedCodeRestoredFromMore() {
        Web.accountsUp = false
        launchApp()
        val prefs = Prefs(ctx)
        val mine = prefs.token
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("ADDRESS BACKUP CODE").performScrollTo().performClick()
        compose.onNodeWithText("COPY BACKUP CODE").performClick()
        assertEquals(mine, ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        val field = compose.onNode(hasSetTextAction() and hasText("Backup code"))
        field.performTextReplacement("hello there, this is no code at all")
        compose.onNodeWithText("RESTORE").assertIsNotEnabled()
        // Looks like a code, but the relay library doesn't take it.
        field.performTextReplacement("A".repeat(48))
        compose.onNodeWithText("RESTORE").performClick()
        compose.onAllNodesWithText("RESTORE")[1].performClick()
        compose.onNodeWithText("That doesn't look like a TalreDor backup code.").assertExists()
        assertEquals(mine, prefs.token)
        val other = Mobile.newToken()
        // Pasted with the breaks a note app may put in.
        field.performTextReplacement(other.chunked(16).joinToString(" "))
        compose.onNodeWithText("RESTORE").performClick()
        compose.onNodeWithText("Restore this code?").assertExists()
        compose.onAllNodesWithText("RESTORE")[1].performClick()
        compose.onNodeWithText("Restored", substring = true).assertExists()
        assertEquals(other, prefs.token)
    }
}
