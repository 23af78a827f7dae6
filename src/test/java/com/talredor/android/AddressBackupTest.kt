package com.talredor.android

import android.content.Context
import android.net.Uri
import com.talredor.go.mobile.Mobile
import com.talredor.stubs.Web
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressBackupTest {
    /** Signs in against the accounts stand-in as the browser would: its start URL hands back a code, exchanged for a session. */
    private fun signIn() {
        Web.start()
        val verifier = AccountLogic.verifierFrom(ByteArray(32) { it.toByte() })
        val start = (URL(AccountLogic.startUrl(AccountLogic.challengeFor(verifier), 1)).openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }
        val code = Uri.parse(start.getHeaderField("Location")).getQueryParameter("code")
        val reply = AppAccount.call("POST", "/api/app/exchange", JSONObject().put("code", code).put("verifier", verifier).toString())!!
        ctx.getSharedPreferences("talredor_account", Context.MODE_PRIVATE).edit()
            .putString("session", JSONObject(reply.text).getString("session")).commit()
    }

    private fun result(call: () -> Unit): AddressBackupResult? {
        call()
        waitFor("the account service") { !AppAccount.state.value.backupBusy }
        return AppAccount.state.value.backupResult
    }

    @Test
    fun theAddressIsBackedUpAndRestoredOnlyWithItsPassphrase() {
        signIn()
        val prefs = Prefs(ctx)
        val mine = prefs.token
        assertEquals(AddressBackupResult.SAVED, result { AppAccount.saveBackup(ctx, "correct horse battery") })
        assertEquals(IdentityBackup.shortId(mine), AppAccount.state.value.backup?.vpId)

        // A new phone with its own code.
        prefs.restoreToken(Mobile.newToken())
        assertEquals(AddressBackupResult.WRONG_PASSPHRASE, result { AppAccount.restoreBackup(ctx, "wrong horse battery") })
        assertEquals(AddressBackupResult.RESTORED, result { AppAccount.restoreBackup(ctx, "correct horse battery") })
        assertEquals(mine, prefs.token)

        assertEquals(AddressBackupResult.DELETED, result { AppAccount.deleteBackup(ctx) })
        assertEquals(AddressBackupResult.NOT_FOUND, result { AppAccount.restoreBackup(ctx, "correct horse battery") })
    }
}
