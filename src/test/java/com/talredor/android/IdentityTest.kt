package com.talredor.android

import com.talredor.go.mobile.Mobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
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
    fun restoreTakesOnlyARealCode() {
        val prefs = Prefs(ctx)
        val mine = prefs.token
        assertFalse(IdentityLogic.looksValid("hello"))
        assertFalse(prefs.restoreToken("hello there, this is no code at all"))
        assertEquals(mine, prefs.token)

        val other = Mobile.newToken()
        val pasted = other.chunked(16).joinToString(" \n")
        assertTrue(IdentityLogic.looksValid(pasted))
        assertTrue(prefs.restoreToken(pasted))
        assertEquals(other, prefs.token)
    }
}
