/*
 * Robolectric tests of going public from start to finish: TunnelService against the Relay from the
 * stubs package, claiming and releasing a name, relay announcements, and reconnecting after a
 * network change. Each test begins as a member the account gate lets host, on an unmetered
 * network, and ends with stopGame stopping the game and every started service. A step that sends
 * an intent then waits on TunnelService.state through waitFor, which delivers started services and
 * runs the main looper between checks, so the service's work happens inside those waits.
 */
package com.talredor.android

import android.net.ConnectivityManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talredor.go.mobile.Listener
import com.talredor.go.mobile.Mobile
import com.talredor.stubs.Player
import com.talredor.stubs.Relay
import com.talredor.stubs.Services
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Going public and what comes with it, for a member the gate lets host. */
@RunWith(RobolectricTestRunner::class)
class PublicTest {
    /**
     * An empty rule, because the tests that need a screen launch MainActivity themselves through
     * launchApp.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before each test, so the saved session is in place before the service or the screen
     * reads the account, and Wi-Fi keeps a Wi-Fi-only data setting from refusing the tunnel.
     */
    @Before fun member() {
        behindTheGate()
        network(metered = false)
    }

    /**
     * Stops the game and the services after each test, so the next test doesn't find a server
     * still running.
     */
    @After fun stop() = stopGame()

    private fun goPublic() {
        // Sending only queues the start; the wait below is what lets the service run.
        TunnelService.send(ctx, TunnelService.ACTION_START)
        // The port, then the relay's ping: the last of the session's first events.
        waitFor("a public port") { TunnelService.state.value.let { it.port > 0 && it.pingMs > 0 } }
    }

    @Test
    fun playGoesPublicAndAFriendJoinsThroughTheAddress() {
        installPaper()
        launchApp()
        // PLAY from the home screen starts the tunnel. The button then reads STOP PUBLIC, and the
        // screen shows the relay address as host:port.
        compose.onNodeWithText("PLAY").performScrollTo().performClick()
        compose.shows("STOP PUBLIC")
        val s = TunnelService.state.value
        assertTrue(s.on)
        assertEquals(Relay.HOST, s.host)
        compose.shows("${s.host}:${s.port}")
        // A player logged in through the public address shows as one online; use closes the
        // connection when the block ends.
        Player(s.host, s.port, "Alex").use { compose.shows("· 1/") }
        compose.onNodeWithText("STOP PUBLIC").performScrollTo().performClick()
        waitFor("the tunnel to stop") { !TunnelService.state.value.on }
    }

    @Test
    fun aNameIsCheckedClaimedRefusedWhenTakenAndReleased() {
        goPublic()
        // Sends ACTION_CLAIM with the name, then waits until the state meets until, because the
        // answer arrives later through the service.
        fun claim(name: String, until: (TunnelState) -> Boolean) {
            TunnelService.send(ctx, TunnelService.ACTION_CLAIM) { putExtra(TunnelService.EXTRA_NAME, name) }
            waitFor("the claim of $name") { until(TunnelService.state.value) }
        }
        // X! breaks the rule of 3 to 20 letters, digits or dashes: it has a character outside them
        // and is too short.
        claim("X!") { it.nameError.isNotEmpty() }
        assertEquals("Names are 3 to 20 letters, digits or dashes.", TunnelService.state.value.nameError)
        claim("myworld") { it.name == "myworld" }
        // A claimed name becomes a subdomain of the relay host and is saved in Prefs.
        assertEquals("myworld.relayhost.example", TunnelService.state.value.address)
        assertEquals("myworld", Prefs(ctx).claimName)

        // Another phone, with its own code, holds a name.
        val held = CountDownLatch(1)
        // A second session with its own new token asks for theirs; the latch opens once its
        // listener gets an event of kind name.
        val other = Mobile.start("android/1", Mobile.newToken(), 25565, 0, "theirs", "",
            Listener { kind, _, _, _, _, _ -> if (kind == "name") held.countDown() })
        assertTrue(held.await(10, TimeUnit.SECONDS))
        claim("theirs") { it.nameError.isNotEmpty() }
        assertEquals("That name is taken.", TunnelService.state.value.nameError)
        other.stop()

        // Services.deliver runs the release intent before the check, which expects the name
        // cleared both in the state and in Prefs.
        TunnelService.send(ctx, TunnelService.ACTION_RELEASE)
        Services.deliver()
        assertEquals("" to "", TunnelService.state.value.name to Prefs(ctx).claimName)
    }

    @Test
    fun anAnnouncementShowsItsBannerAndReachesTheGameChat() {
        val files = installPaper()
        startGame(files)
        goPublic()
        launchApp()
        // A 600-second announcement shows as a banner, as a notification ending "(in 10 minutes)"
        // (600 s = 10 min) and as a chat line in the game.
        Relay.announce("Relay upkeep soon", 600)
        compose.shows("Relay upkeep soon")
        compose.shows("Players on your server are told in the game's chat.")
        val notified = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notified.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Relay upkeep soon (in 10 minutes)" })
        // The [Server] prefix is what the game logs for a say command, so the game has to be
        // running, which is why startGame comes first.
        waitFor("the chat line") { "[Server] [TalreDor] Relay upkeep soon (in 10 minutes)" in files.log.readText() }
    }

    @Test
    fun aNetworkMoveReconnectsTheRelaySession() {
        goPublic()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // Picks the callback that TunnelService, or a class nested in it, registered with
        // ConnectivityManager.
        val watch = shadowOf(cm).networkCallbacks.single { it.javaClass.name.startsWith(TunnelService::class.java.name) }
        val seen = CopyOnWriteArrayList<String>()
        // Unconfined collection records each status the moment it is set, so a short-lived
        // Reconnected isn't missed before the status goes back to Public.
        val statuses = CoroutineScope(Dispatchers.Unconfined).launch { TunnelService.state.collect { seen += it.status } }
        // Android reports the current default network first, then the one it moved to.
        watch.onAvailable(cm.activeNetwork!!)
        assertFalse("Reconnected" in seen)
        // Network 7 differs from the active one, so this report counts as a move.
        watch.onAvailable(ShadowNetwork.newInstance(7))
        statuses.cancel()
        assertTrue("Reconnected" in seen)
        // After reconnecting, the session gets its port back, shown as Public, and becomes
        // wakeable again.
        waitFor("the port again") { TunnelService.state.value.status == "Public" }
        waitFor("wakeable again") { TunnelService.state.value.wakeable }
    }
}
