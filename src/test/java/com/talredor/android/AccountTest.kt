package com.talredor.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talredor.stubs.Web
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @JvmStatic @BeforeClass
        fun accountsOnline() = Web.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aSignedOutInstallIsGatedAndItsSignInCanBeCancelled() {
        // The accounts service answers, so the gate decides: nobody is signed in on a new install.
        shows("Join the TalreDor Discord to continue")
        assertTrue(AppAccount.state.value.reachable)
        assertEquals("signed_out", AppAccount.state.value.gate.reason)
        assertFalse(TunnelService.state.value.on)

        compose.onNodeWithText("Continue with Discord").performClick()
        shows("Finish signing in in your browser…")
        val browser = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val start = browser.data!!
        assertEquals("/api/auth/discord/start", start.path)
        assertTrue(start.getQueryParameter("challenge")!!.isNotEmpty())

        // The browser's part: the sign-in stand-in sends it back to the app's loopback port.
        val back = (URL(start.toString()).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val callback = Uri.parse(back.getHeaderField("Location"))
        assertEquals(start.getQueryParameter("port")!!.toInt(), callback.port)
        AuthHandoff.complete(Uri.parse("${AuthHandoff.CALLBACK_SCHEME}://callback?${callback.encodedQuery}"))

        compose.onNodeWithText("Cancel").performClick()
        shows("Continue with Discord")
        assertFalse(AppAccount.state.value.signedIn)
    }
}
