/*
 * Picks the body to draw for the screen name s and wires it to many state holders that the caller
 * owns. Sub-screens go back by writing "home" into screen. Settings, browse, accounts, data and
 * fix actions all restart through the same restart call with the same state list, so every restart
 * resets the same holders. The "more" and home branches build scrollable columns of panels, each
 * with its own hoisted ScrollState. The home status pill and the fix card both depend on the
 * tunnel sleep phase, the status object, alive and busy.
 */
package com.talredor.android

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Content for the screen named [s]; any name not listed falls back to the home screen. */
@Composable
fun AnimatedContentScope.AppScreenContent(
    s: String,
    files: Files,
    scope: CoroutineScope,
    tunnel: State<TunnelState>,
    context: Context,
    moreScroll: ScrollState,
    homeScroll: ScrollState,
    alive: MutableState<Boolean>,
    screen: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<String>,
    log: MutableState<List<String>>,
    online: MutableState<List<String>>,
    fixHidden: MutableState<String>,
    testResult: MutableState<Pair<String, Boolean>?>,
    ram: MutableFloatState,
    bedrock: MutableState<Boolean>,
    statusObj: MutableState<JSONObject?>,
    wlNames: MutableState<List<String>>,
    wlOn: MutableState<Boolean>,
    wlNote: MutableState<Pair<String, Boolean>?>,
    wlWait: MutableState<Boolean>,
    version: MutableState<String>,
    prefs: Prefs,
    installed: MutableState<Boolean>,
    type: MutableState<String>,
    showVersions: MutableState<Boolean>,
    versions: MutableState<List<String>>,
    totalMb: Int,
    recommendedMb: Int,
    ramSteps: Int,
    ramMax: Float,
    net: State<DataMeter.Net>,
    usage: State<DataMeter.Usage>,
    eula: MutableState<Boolean>,
    installedType: MutableState<String>,
    pickVersion: MutableState<String>,
    limitMb: MutableIntState,
    device: Tuning.Device,
    setupOpen: MutableState<Boolean>,
    ask: MutableState<DataAsk?>,
    deleteAsk: MutableState<Boolean>,
    saver: MutableState<Boolean>,
    acct: State<AccountState>,
    identityOpen: MutableState<Boolean>,
    update: State<UpdateState>,
    phoneReport: PhoneCheck.Report,
    playing: MutableState<Boolean>,
    playStep: MutableState<String>,
    hot: MutableState<Boolean>,
    battery: MutableState<Pair<Int, Boolean>>,
    hostCheck: DataLogic.HostCheck,
    saverWithPublic: MutableState<Boolean>,
    publicAsk: MutableState<Boolean>,
    inviteCopied: MutableState<Boolean>,
    editingName: MutableState<Boolean>,
    nameInput: MutableState<String>,
    claiming: MutableState<Boolean>,
    testing: MutableState<Boolean>,
) {
    // The first matching name wins, and every name not listed here, "home" included, falls to the
    // else branch. Each onBack writes "home" into screen rather than popping a stack, so back
    // always lands on home, whichever screen came first.
    when (s) {
        "files" -> FilesScreen(files.server, alive.value, onBack = { screen.value = "home" })
        "settings" -> SettingsScreen(files, alive.value, onBack = { screen.value = "home" },
            onRestart = { restart(scope, context, alive, tunnel, error, busy, log, online, fixHidden,
                testResult, ram, bedrock) })
        "console" -> ConsoleScreen(log.value, alive.value,
            onSend = { cmd -> ServerService.send(context, "command") { putExtra("line", cmd) } },
            onBack = { screen.value = "home" })
        "browse" -> BrowseScreen(files, alive.value, onBack = { screen.value = "home" },
            onRestart = { restart(scope, context, alive, tunnel, error, busy, log, online, fixHidden,
                testResult, ram, bedrock) })
        "support" -> SupportScreen(onBack = { screen.value = "home" })
        "backups" -> BackupsScreen(files, alive.value, online = statusObj.value != null,
            onBack = { screen.value = "home" })
        "players" -> PlayersScreen(
            online = online.value,
            shown = statusObj.value?.optInt("players", -1) ?: -1,
            max = statusObj.value?.optInt("max") ?: 0,
            alive = alive.value,
            address = tunnel.value.address.ifEmpty {
                // When the tunnel has no full address, one is built from host and port, with the
                // literal used when host is empty. For example, host "" and port 25565 give
                // "play.gamehost.example:25565". A port of 0 or less gives "", so players get no
                // address. The share callback below builds the same string without the port check.
                if (tunnel.value.port > 0) "${tunnel.value.host.ifEmpty { "play.gamehost.example" }}:${tunnel.value.port}" else ""
            },
            whitelist = wlNames.value,
            whitelistOn = wlOn.value,
            whitelistBedrockOk = files.bedrockComplete,
            whitelistNote = wlNote.value,
            whitelistBusy = wlWait.value,
            onCommand = { c -> ServerService.send(context, "command") { putExtra("line", c) } },
            onWhitelist = { c ->
                wlNote.value = null
                wlWait.value = true
                ServerService.send(context, "command") { putExtra("line", c) }
            },
            onShare = {
                val host = tunnel.value.address.ifEmpty {
                    "${tunnel.value.host.ifEmpty { "play.gamehost.example" }}:${tunnel.value.port}"
                }
                share(context, Invite.build(host, version.value))
            },
        )
        "more" -> {
            // Reading installed here subscribes this branch to it, so the accounts panel appears
            // or disappears on the next recomposition after an install or delete.
            val installedNow = installed.value
            // Any of the three in-flight update states counts as busy. The flag disables the
            // manual check button below, so a second forced check cannot start while one is
            // already checking, downloading or installing.
            val showChecking =
                update.value is UpdateState.Checking || update.value is UpdateState.Downloading || update.value is UpdateState.Installing

            // Insets are padded before verticalScroll, so system bars and the keyboard stay
            // outside the scrolled area. moreScroll is hoisted, so the scroll position survives
            // switching screens.
            Column(
                Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(moreScroll).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Page title, drawn above the panels that are spaced 14dp apart.
                Text("MORE", color = VP.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)

                Panel {
                    // Gets the installed type, version, installed flag and the screen holder, so
                    // it can navigate as well as show the current server.
                    moreServerPanel(installedType, version, installed, screen)
                }

                Panel {
                    // Takes the same ram, busy, error, version, installed and tunnel holders that
                    // home and restart use, so changes made here show on home without extra
                    // syncing.
                    ServerSetupPanel(type, showVersions, versions, totalMb, recommendedMb, ramSteps, ramMax, prefs,
                        files, net, usage, scope, context, eula, alive, bedrock, busy, ram, version,
                        installedType, pickVersion, installed, limitMb, error, device, setupOpen, ask, tunnel,
                        deleteAsk)
                }

                // Accounts are offered only once a server is installed, and its restart callback
                // passes the shared state list used everywhere else.
                if (installedNow) {
                    AccountsPanel(
                        files = files,
                        alive = alive.value,
                        onRestart = {
                            restart(scope, context, alive, tunnel, error, busy, log, online, fixHidden,
                                testResult, ram, bedrock)
                        },
                    )
                }

                // Data usage, the data limit and the saver switch.
                DataPanel(net.value, usage.value, limitMb.intValue,
                    onLimit = { mb -> limitMb.intValue = mb; prefs.dataLimitMb = mb },
                    saver = saver.value,
                    onSaver = { applySaver(prefs, saver, installed, files, device, it) },
                    installed = installed.value, alive = alive.value,
                    onRestart = { restart(scope, context, alive, tunnel, error, busy, log, online,
                        fixHidden, testResult, ram, bedrock) })

                // Sign-in, cancel and sign-out go straight to AppAccount. The panel only draws
                // from acct.value, which updates as AppAccount changes the account state.
                DiscordPanel(acct.value,
                    onSignIn = { AppAccount.signIn(context) },
                    onCancel = { AppAccount.cancelSignIn() },
                    onSignOut = { AppAccount.signOut(context) })

                // Gets only whether the tunnel is on, not the full tunnel state.
                AddressBackupPanel(acct.value, tunnel.value.on)
                // Sets identityOpen, the same holder passed to PublicAddressPanel on home, so
                // either place can open it.
                TextButton(onClick = { identityOpen.value = true }) { IdentityButtonLabel() }

                // Writing "support" selects the support branch of the when above.
                SupportPanel(onMore = { screen.value = "support" })

                // App version and the manual update check.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Fills the named placeholders in the template with the installed app version
                    // name and build code read from Updater.
                    Text(
                        t("TalreDor {version} · build {build}", "version" to Updater.installedName(context), "build" to Updater.installedCode(context)),
                        color = VP.muted, fontSize = 12.sp, modifier = Modifier.weight(1f),
                    )
                    // force = true runs a check on request, and the button stays disabled while
                    // showChecking is true.
                    TextButton(
                        onClick = { Updater.check(context, force = true) },
                        enabled = !showChecking,
                    ) { Text(updateLabel(update.value)) }
                }
                // Extra space after the last item so it can scroll clear of the bottom edge.
                Spacer(Modifier.height(12.dp))
            }
        }
        else -> Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(homeScroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Banners stack at the top. The notice banner draws only when the tunnel carries a
            // non-null announcement.
            UpdateBanner(update.value, alive.value)
            tunnel.value.announcement?.let { NoticeBanner(it, serverRunning = alive.value) }
            MobileDataBanner(net.value)
            DiscordBanner(
                acct.value,
                onSignIn = { AppAccount.signIn(context) },
                onCancel = { AppAccount.cancelSignIn() },
                onInvite = { AppAccount.openInvite(context) },
                onRecheck = { AppAccount.refresh(context, force = true) },
            )

            // A non-null status object is what counts as ONLINE below, and it is also passed to
            // PanelContent as st.
            val running = statusObj.value
            // The tunnel is on but the server is not awake.
            val reserved = tunnel.value.on && tunnel.value.sleep != SleepPhase.AWAKE

            // ── HERO: identity + the one live state pill ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // FilterQuality.None samples the logo by nearest pixel, so it keeps hard edges
                // when scaled to 46dp.
                Image(ImageBitmap.imageResource(R.drawable.vp_logo), null, Modifier.size(46.dp), filterQuality = FilterQuality.None)
                // weight(1f) lets the title column take the width left over after the logo and the
                // pill.
                Column(Modifier.weight(1f)) {
                    Text("TALREDOR", color = VP.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Text("Host Minecraft from your phone", color = VP.muted, fontSize = 13.sp)
                }
                when {
                    // The order sets priority. With the tunnel on and sleep neither AWAKE nor
                    // WAKING, SLEEPING shows even if a status object exists. In WAKING the check
                    // falls through to the later cases, for example STARTING when alive is true,
                    // or STOPPED when alive is false and busy is empty.
                    reserved && tunnel.value.sleep != SleepPhase.WAKING -> StatusPill("SLEEPING", VP.diamond)
                    running != null -> StatusPill("ONLINE", VP.grass)
                    alive.value -> StatusPill("STARTING", VP.gold)
                    // Between the button press and the service turning “alive”
                    busy.value.isNotEmpty() -> StatusPill("WORKING", VP.gold)
                    else -> StatusPill("STOPPED", VP.muted)
                }
            }

            // The phone check report shows only before a server is installed.
            if (!installed.value) {
                PhoneCheckCard(phoneReport)
            }

            // A known problem found in the log is offered as a card, only while the server is idle.
            val fix = remember(log.value) { Fixes.detect(log.value) }
            // The card shows only when nothing is running, starting, playing or sleeping, so a fix
            // is never applied under a live server. The log is scanned again only when the log list
            // changes, because it is the remember key. Dismissing stores the kind name, which
            // hides that kind until a different kind is detected.
            if (fix != null && running == null && !alive.value && !playing.value && !reserved &&
                fix.kind.name != fixHidden.value) {
                // The fix callback gets the detected fix plus every holder restart needs, so it
                // can change settings and restart in one go. Dismissing records the kind name that
                // the condition above compares against.
                FixCard(fix,
                    onFix = { applyFix(prefs, recommendedMb, fixHidden, ram, installed,
                        files, device, saver, alive, scope, context, tunnel, error, busy, log, online, testResult,
                        bedrock, screen, fix) },
                    onDismiss = { fixHidden.value = fix.kind.name })
            }

            // The main control panel gets the status object as st and the sleeping state as
            // dozing, so it shows the same state as the pill.
            Panel {
                PanelContent(type, version, bedrock, eula, busy, error, playing, context, prefs, totalMb,
                    installed, st = running, dozing = reserved, alive, statusObj, tunnel, playStep, scope, log,
                    online, fixHidden, testResult, ram, hot, battery)
            }

            // Address panel while the server is running or the tunnel is on.
            if (installed.value && (alive.value || tunnel.value.on)) {
                Panel {
                    // A new PublicAddressPanel is built on each recomposition from the passed
                    // holders, and its Content member is called with that object as receiver. All
                    // of its lasting state lives in the holders, not in the object.
                    with(PublicAddressPanel(hostCheck, net, acct, context, tunnel, scope, alive, saver,
                        saverWithPublic, publicAsk, bedrock, limitMb, version, inviteCopied, editingName,
                        nameInput, claiming, usage, testing, testResult, identityOpen)) { Content() }
                }
            }

            if (installed.value) {
                // Home settings get screen for navigation and the log holder.
                Panel { homeSettingsPanel(screen, log) }
            }
            // Same bottom spacing as on the more screen, so the last panel can scroll above the
            // edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}
