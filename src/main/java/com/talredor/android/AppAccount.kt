package com.talredor.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * The account that gates hosting on this device: sign-in through the browser
 * and a loopback callback, the cached gate, and the address backup. The rules
 * live in [AccountLogic] and [GateLogic]; this file wires them to the network
 * and the app's preferences.
 */
object AppAccount {
    private const val UA = "TalreDor-Android (+https://service.example)"

    /**
     * 4 × 60,000 = 240,000 ms of retrying the exchange.
     */
    private const val EXCHANGE_PATIENCE_MS = 4 * 60_000L
    private const val EXCHANGE_RETRY_MS = 1_000L
    /**
     * Int, because ServerSocket.soTimeout takes an Int. 10 × 60,000 = 600,000 ms.
     */
    private const val SIGN_IN_TIMEOUT_MS = 10 * 60_000  // abandoned sign-ins free the loop
    private const val REFRESH_EVERY_MS = 5 * 60_000L
    private const val FALLBACK_INVITE = "https://discord.gg/exampleinvite"

    internal enum class Outcome { SIGNED_IN, CANCELLED, FAILED }

    internal class Reply(val code: Int, val text: String)

    private val _state = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = _state

    private var loaded = false
    private var appCtx: Context? = null
    private var config: GateLogic.Config? = null
    private var status: GateLogic.Status? = null
    internal var failure: GateLogic.Failure? = null
    private var lastGood: GateLogic.LastGood? = null

    // The session and what the worker reported about the account, kept in [saved].
    internal var session: String? = null
    private var discordName: String? = null
    private var planName: String? = null
    private var rank: String? = null
    // Whether a backup sits on the server, as last reported; null until known,
    // and not persisted.
    private var backup: AccountLogic.BackupInfo? = null

    // Whether this install predates the gate (it already had a token when first seen).
    private var existingInstall = false
    private var linkError: String? = null
    private var lastRefresh = 0L

    private var flow: Job? = null
    internal var listener: ServerSocket? = null
    internal var signInFailed = false
    internal var backupBusy = false
    internal var backupResult: AddressBackupResult? = null

    /**
     * SupervisorJob: one failed launch does not cancel the scope for the later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private fun saved(ctx: Context) = ctx.applicationContext.getSharedPreferences("talredor_account", Context.MODE_PRIVATE)

    @Synchronized
    fun init(ctx: Context) {
        if (loaded) return
        val app = ctx.applicationContext
        appCtx = app
        val p = saved(app)
        // Decided once, on the first init ever. A token created later never turns this into an
        // existing install.
        if (!p.contains("existing")) {
            p.edit().putBoolean("existing", app.getSharedPreferences("talredor", Context.MODE_PRIVATE).contains("token")).apply()
        }
        existingInstall = p.getBoolean("existing", false)
        session = p.getString("session", null)
        discordName = p.getString("name", null)
        planName = p.getString("plan", null)
        rank = p.getString("rank", null)
        if (p.contains("good_at")) lastGood = GateLogic.LastGood(p.getBoolean("good_member", false), p.getLong("good_at", 0L))
        // cfg_now marks that a config was saved. A cfg_grace of -1 stands for a null graceUntil.
        if (p.contains("cfg_now")) config = GateLogic.Config(
            graceUntil = p.getLong("cfg_grace", -1L).takeIf { it >= 0 },
            serverNow = p.getLong("cfg_now", 0L),
            at = p.getLong("cfg_at", 0L),
            inviteUrl = p.getString("cfg_invite", null))
        loaded = true
        publish()
    }

    /** Synchronous answer from the current gate. */
    fun mayHost(ctx: Context): Boolean {
        init(ctx)
        return _state.value.gate.allowed
    }

    @Synchronized
    internal fun publish(signing: Boolean = _state.value.signingIn) {
        val now = System.currentTimeMillis()
        val gate = GateLogic.evaluate(existingInstall, session != null, config, status, failure, lastGood, now)
        _state.value = AccountState(
            signedIn = session != null,
            discordName = discordName,
            planName = planName,
            rank = rank,
            gate = gate,
            reachable = config != null || status != null,
            inviteUrl = config?.inviteUrl ?: FALLBACK_INVITE,
            signingIn = signing,
            signInFailed = signInFailed,
            linkError = linkError,
            backup = backup,
            ownId = ownId(),
            backupBusy = backupBusy,
            backupResult = backupResult,
        )
    }

    /** The id this device's backup would live under; absent until it has a key at all. */
    private fun ownId(): String? {
        val app = appCtx ?: return null
        // No client token yet means there is no id to show.
        app.getSharedPreferences("talredor", Context.MODE_PRIVATE).contains("token").not().let { if (it) return null }
        return IdentityBackup.shortId(Prefs(app).token)
    }

    @Synchronized
    private fun persist(ctx: Context) {
        val e = saved(ctx).edit()
        // Signing out drops the session, the profile and lastGood, but the config stays stored.
        if (session == null) e.remove("session").remove("name").remove("plan").remove("rank").remove("good_at").remove("good_member")
        else {
            e.putString("session", session).putString("name", discordName).putString("plan", planName).putString("rank", rank)
            lastGood?.let { e.putLong("good_at", it.at).putBoolean("good_member", it.member) }
        }
        config?.let { c ->
            e.putLong("cfg_grace", c.graceUntil ?: -1L).putLong("cfg_now", c.serverNow)
                .putLong("cfg_at", c.at).putString("cfg_invite", c.inviteUrl)
        }
        e.apply()
    }

    @Synchronized
    internal fun forgetAccount(ctx: Context) {
        session = null; discordName = null; planName = null; rank = null
        status = null; failure = null; lastGood = null; linkError = null
        backup = null; backupResult = null
        persist(ctx)
    }

    // The transport: JSON over HttpURLConnection; null on any failure.
    internal fun call(method: String, path: String, body: String? = null, bearer: String? = null): Reply? =
        try {
            // Redirects are not followed. A 3xx comes back as its own code, and callers treat it
            // as a failure.
            val conn = (URL("https://accounts.service.example" + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method; instanceFollowRedirects = false
                connectTimeout = 15_000; readTimeout = 15_000
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "application/json")
                bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { o -> o.write(it.toByteArray()) }
                }
            }
            val code = conn.responseCode
            // errorStream can be null; the text then becomes empty.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
            conn.disconnect()
            Reply(code, text.orEmpty())
        } catch (e: Exception) {
            null
        }

    @Synchronized
    internal fun readSummary(ctx: Context, s: AccountLogic.Summary, now: Long) {
        // The config is replaced only when the reply carries the server time. at pairs that time
        // with the local clock. A missing invite keeps the previous one.
        s.serverNow?.let { nowMs ->
            config = GateLogic.Config(s.graceUntil, nowMs, now, s.inviteUrl ?: config?.inviteUrl)
        }
        // A reported membership also becomes the last good answer and clears any earlier failure.
        s.member?.let { m ->
            status = GateLogic.Status(m, s.reason)
            lastGood = GateLogic.LastGood(m, now)
            failure = null
        }
        s.discordName?.let { discordName = it }
        s.planName?.let { planName = it }
        s.rank?.let { rank = it }
        // backupKnown tells "no backup" (backup null) apart from "not reported", which leaves the
        // old value in place.
        if (s.backupKnown) backup = s.backup
        persist(ctx)
    }

    // ---- refresh ---------------------------------------------------------

    /** Public config, and member status when signed in; throttled unless forced. */
    fun refresh(ctx: Context, force: Boolean = false) {
        init(ctx)
        val now = System.currentTimeMillis()
        // Skips calls within five minutes of the last one unless forced. If the clock has gone
        // backwards (now < lastRefresh), it refreshes anyway. Example: last at 1,000,000 and now
        // at 1,100,000 is 100,000 ms apart, which is under 300,000, so it skips.
        if (!force && now - lastRefresh < REFRESH_EVERY_MS && now >= lastRefresh) return
        lastRefresh = now
        val app = ctx.applicationContext
        scope.launch {
            // Taken before the request, so the config's local time marks when it was asked for.
            val ts = System.currentTimeMillis()
            call("GET", "/api/app/config")
                ?.takeIf { it.code in 200..299 }
                ?.let { AccountLogic.parseSummary(it.text) }
                ?.let { readSummary(app, it, ts) }
            session?.let { sess ->
                val r = call("GET", "/api/app/status", bearer = sess)
                when {
                    r == null || r.code >= 500 -> failure = GateLogic.Failure.UNREACHABLE
                    // forgetAccount clears failure, so UNAUTHORIZED has to be set after it or it
                    // would be lost.
                    r.code == 401 -> { forgetAccount(app); failure = GateLogic.Failure.UNAUTHORIZED }
                    r.code in 200..299 -> {
                        val summary = AccountLogic.parseSummary(r.text)
                        if (summary != null) readSummary(app, summary, System.currentTimeMillis())
                        else failure = GateLogic.Failure.UNREACHABLE
                    }
                    else -> failure = GateLogic.Failure.UNREACHABLE
                }
            }
            // Published once, after both calls. An unreachable config alone sets no failure.
            publish()
        }
    }

    // ---- sign in ---------------------------------------------------------

    /** Start (or be satisfied that a flow is already running): open the sign-in in the browser. */
    fun signIn(ctx: Context) {
        init(ctx)
        // A second tap while a flow runs does nothing.
        if (flow?.isActive == true) return
        val app = ctx.applicationContext
        signInFailed = false
        publish(signing = true)
        flow = scope.launch {
            val outcome = try {
                runFlow(app)
            } catch (e: Exception) {
                // Any exception counts as FAILED, so signing is always reset below.
                Outcome.FAILED // nothing may escape: signingIn must never stick on
            }
            signInFailed = outcome == Outcome.FAILED
            publish(signing = false)
        }
    }

    fun cancelSignIn() {
        // cancel() alone cannot wake the blocking accept(). Closing the socket makes it throw, so
        // waitForCallback returns null.
        runCatching { listener?.close() } // unblocks accept()
        flow?.cancel()
    }

    private fun runFlow(app: Context): Outcome {
        // 32 random bytes, kept in memory. Only the challenge derived from it goes into the
        // browser URL; the verifier itself is sent only in the exchange POST.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let(AccountLogic::verifierFrom)

        // The callback listener: any free port, bound to loopback only.
        val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
        // Held here so cancelSignIn can close it from another thread.
        this.listener = server
        return try {
            exchange(app, server, verifier, server.localPort)
        } finally {
            // Always closed and cleared, whatever the outcome, so the port is freed.
            runCatching { server.close() }
            listener = null
        }
    }

    private fun exchange(app: Context, server: ServerSocket, verifier: String, port: Int): Outcome {
        server.soTimeout = SIGN_IN_TIMEOUT_MS
        val challenge = AccountLogic.challengeFor(verifier)
        val url = AccountLogic.startUrl(challenge, port)
        try {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            return Outcome.FAILED
        }
        // A timeout or close ends the wait as CANCELLED. A callback that carries no code is
        // FAILED.
        val cb = waitForCallback(server) ?: return Outcome.CANCELLED
        if (cb !is AccountLogic.Callback.Code) return Outcome.FAILED

        // Exchange the code from the loopback for a session, retrying while the
        // worker cannot be reached, for up to EXCHANGE_PATIENCE_MS.
        val body = JSONObject()
            .put("code", cb.code)
            .put("verifier", verifier)
            .put("deviceToken", Prefs(app).token)
            .toString()
        val give = System.currentTimeMillis() + EXCHANGE_PATIENCE_MS
        var reply = call("POST", "/api/app/exchange", body)
        // Only transport failures (null) are retried. Any HTTP status ends the loop at once. Each
        // attempt may take up to 30 s of timeouts, so the window holds far fewer than 240
        // one-second retries.
        while (reply == null && System.currentTimeMillis() < give) {
            // Our own flow was cancelled while we waited — stop promptly instead
            // of sleeping the rest of the window away.
            if (flow?.isCancelled == true) return Outcome.CANCELLED
            try {
                Thread.sleep(EXCHANGE_RETRY_MS)
            } catch (i: InterruptedException) {
                return Outcome.CANCELLED
            }
            reply = call("POST", "/api/app/exchange", body)
        }
        if (reply == null || reply.code !in 200..299) return Outcome.FAILED

        val summary = AccountLogic.parseSummary(reply.text) ?: return Outcome.FAILED
        val sess = summary.session ?: return Outcome.FAILED
        // publish and persist read these under the same lock.
        synchronized(this) {
            session = sess
            linkError = summary.linkError
            failure = null
        }
        // Also persists the new session, since persist runs inside readSummary.
        readSummary(app, summary, System.currentTimeMillis())
        return Outcome.SIGNED_IN
    }

    /**
     * The single callback: answer it with the return page, and any other request
     * on this port with a 404 while waiting on. Null once accept() fails — close()
     * or the timeout ends the wait.
     */
    private fun waitForCallback(server: ServerSocket): AccountLogic.Callback? {
        while (true) {
            // Throws when the socket is closed or after SIGN_IN_TIMEOUT_MS with no connection.
            val conn = try { server.accept() } catch (e: IOException) { return null }
            val cb = conn.use { s ->
                s.soTimeout = 5_000
                // Only the request line is read; headers and body are ignored.
                val request = try { s.getInputStream().bufferedReader().readLine().orEmpty() } catch (e: Exception) { "" }
                val parsed = AccountLogic.parseCallback(request)
                val matched = parsed !is AccountLogic.Callback.Ignore
                // Requests that are not the callback get a 404 with an empty body.
                val page = if (matched) RETURN_PAGE else ""
                val status = if (matched) "200 OK" else "404 Not Found"
                val bodyBytes = page.toByteArray()
                val head = "HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\n" +
                    "Content-Length: ${bodyBytes.size}\r\nConnection: close\r\n\r\n"
                runCatching {
                    s.getOutputStream().run { write(head.toByteArray()); write(bodyBytes); flush() }
                }
                parsed
            }
            if (cb !is AccountLogic.Callback.Ignore) return cb
            // anything else reaching this port is noise: wait for the real one
        }
    }

    // ---- sign out --------------------------------------------------------

    /**
     * Forgets this device's session at once, even offline; the worker is told
     * in the background.
     */
    fun signOut(ctx: Context) {
        init(ctx)
        val app = ctx.applicationContext
        // Taken before forgetAccount clears it, so the server can still be told.
        val sess = session
        forgetAccount(app)
        publish()
        // Fire and forget: the reply is ignored and nothing is retried.
        if (sess != null) scope.launch { call("POST", "/api/app/signout", "{}", sess) }
    }

    // ---- address backup --------------------------------------------------

    /**
     * Encrypt this device's client token with the passphrase and store it under
     * this device's short id (the `vpId` the worker is given).
     */
    fun saveBackup(ctx: Context, passphrase: String) = runBackup(ctx) { app, sess ->
        val token = Prefs(app).token
        val vpId = IdentityBackup.shortId(token)
        val body = JSONObject()
            .put("vpId", vpId)
            .put("blob", IdentityBackup.encrypt(token, passphrase))
            .toString()
        val r = call("PUT", "/api/app/identity", body, bearer = sess) ?: return@runBackup AddressBackupResult.FAILED
        when {
            r.code in 200..299 -> {
                backup = AccountLogic.BackupInfo(vpId, System.currentTimeMillis())
                AddressBackupResult.SAVED
            }
            r.code == 401 -> { rejected(app); AddressBackupResult.FAILED }
            else -> AddressBackupResult.FAILED
        }
    }

    /**
     * Fetch the backup and open it with the passphrase and the `vpId` stored
     * beside it.
     */
    fun restoreBackup(ctx: Context, passphrase: String) = runBackup(ctx) { app, sess ->
        val r = call("GET", "/api/app/identity", bearer = sess) ?: return@runBackup AddressBackupResult.FAILED
        when {
            r.code == 404 -> AddressBackupResult.NOT_FOUND
            r.code == 401 -> { rejected(app); AddressBackupResult.FAILED }
            r.code !in 200..299 -> AddressBackupResult.FAILED
            else -> {
                // A malformed body throws here. runBackup turns that into FAILED.
                val json = JSONObject(r.text)
                // Null from decrypt is reported as a wrong passphrase. The stored vpId is passed
                // in alongside the blob.
                val token = IdentityBackup.decrypt(json.getJSONObject("blob"), passphrase, json.getString("vpId"))
                    ?: return@runBackup AddressBackupResult.WRONG_PASSPHRASE
                if (Prefs(app).restoreToken(token)) AddressBackupResult.RESTORED else AddressBackupResult.FAILED
            }
        }
    }

    /** Remove the backup from the server. */
    fun deleteBackup(ctx: Context) = runBackup(ctx) { app, sess ->
        val r = call("DELETE", "/api/app/identity", bearer = sess) ?: return@runBackup AddressBackupResult.FAILED
        when {
            r.code in 200..299 -> {
                backup = null
                AddressBackupResult.DELETED
            }
            r.code == 401 -> { rejected(app); AddressBackupResult.FAILED }
            else -> AddressBackupResult.FAILED
        }
    }

    fun clearBackupResult() { backupResult = null; publish() }

    private fun rejected(app: Context) {
        forgetAccount(app)
        // Same order as in refresh: forgetAccount resets failure to null, so this assignment must
        // come second.
        failure = GateLogic.Failure.UNAUTHORIZED
    }

    /**
     * Run one backup call off the main thread, one at a time, and report it.
     * The callers hand in what to do with a session this process still holds;
     * any exception becomes the FAILED result of its attempt.
     */
    private fun runBackup(ctx: Context, work: (Context, String) -> AddressBackupResult) {
        init(ctx)
        val app = ctx.applicationContext
        // Without a session it returns quietly, and no result is published.
        val sess = session ?: return
        // Only one backup call runs at a time; later calls are dropped while one is busy.
        if (backupBusy) return
        backupBusy = true
        backupResult = null
        publish()
        scope.launch {
            val result = try {
                work(app, sess)
            } catch (e: Exception) {
                AddressBackupResult.FAILED
            }
            backupBusy = false
            backupResult = result
            publish()
        }
    }

    /** Open the Discord invite from the config (or the fallback) in the browser. */
    fun openInvite(ctx: Context) {
        // The state already falls back to the same invite. This covers a null there.
        val url = _state.value.inviteUrl ?: FALLBACK_INVITE
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** What comes back to the browser once the code is ours. */
    private const val RETURN_PAGE = "<!doctype html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
        "<title>TalreDor</title><body style=\"font-family:system-ui;text-align:center;margin-top:20vh\">" +
        "<h2>You can return to TalreDor now.</h2><p>You may close this tab.</p>"
}
