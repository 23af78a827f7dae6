package com.talredor.android

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

internal val TrackColor = VP.paper2

@Composable
fun Root() {
    val ctx = LocalContext.current
    val account by AppAccount.state.collectAsStateWithLifecycle()
    val tunnel by TunnelService.state.collectAsStateWithLifecycle()

    // Re-check the gate whenever the app returns to the foreground (RESUMED),
    // so access revocations take effect without a relaunch.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        // The block is cancelled when the lifecycle drops below RESUMED and rerun from the top on
        // each resume, so both refreshes run once per foreground return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AppAccount.refresh(ctx)
            authHandoffRefresh(ctx)
            // Consume a deep-link callback URI still carried by the activity's intent.
            (ctx as? Activity)?.intent?.data?.let {
                // Only URIs with the handoff callback scheme are completed; other intent data is
                // ignored.
                if (it.scheme == AuthHandoff.CALLBACK_SCHEME) {
                    AuthHandoff.complete(it)
                }
            }
        }
    }

    // The gate is closed only when the account state was actually reachable.
    val gated = !account.gate.allowed && account.reachable
    // Keyed on `tunnel.on` as well, so a tunnel started while the gate is
    // already closed is stopped too, not only on the gate's closing edge.
    LaunchedEffect(gated, tunnel.on) {
        // This effect only ever stops the tunnel, never starts it.
        if (gated && tunnel.on) TunnelService.send(ctx, "stop")
    }

    // Gate screen first; sign-in is launched from its button.
    if (gated) {
        DiscordGateScreen(
            account = account,
            onIDonMember = { AppAccount.signIn(ctx) },
            onCancelSignIn = { AppAccount.cancelSignIn() },
            onOpenInvite = { AppAccount.openInvite(ctx) },
            onRecheck = { AppAccount.refresh(ctx, followAuth = true) },
        )
    } else {
        // App leaves composition while gated, so its remembered state is discarded.
        App()
    }
}
