package com.talredor.android

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * Pure, Android-free helpers for the Discord sign-in flow: the loopback callback
 * parser, the PKCE verifier/challenge, the start URL, the account JSON parser and
 * the rank labels. Everything here returns values instead of pushing to a UI/network.
 */
object AccountLogic {

    private val CODE = Regex("")
    private val ERROR = Regex("")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun verifierFrom(random: ByteArray): String = b64.encodeToString(random)

    /** PKCE S256: BASE64URL-unpadded(SHA-256(verifier)). */
    fun challengeFor(verifier: String): String =
        b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** Parsed loopback redirect: the handoff code, a Discord error, or nothing to act on. */
    sealed interface Callback {
        data class Code(val code: String) : Callback
        data class Failed(val reason: String) : Callback
        data object Ignore : Callback // any other request
    }

    /**
     * The single HTTP request line the loopback server reads. Rejects anything that
     * isn't a GET on `/`, and only surfaces a `code` matching [CODE] or an `error`
     * matching [ERROR].
     */
    fun parseCallback(requestLine: String): Callback {
        val parts = requestLine.trim().split(*charArrayOf())
        if (parts.size < 2 || parts[0] != "GET") return Callback.Ignore
        val target = parts[1]
        if (target.substringBefore('?') != "/") return Callback.Ignore
        val params: Map<String, String> = target.substringAfter('?', "")
            .split(*charArrayOf()).filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        params["code"]?.takeIf { CODE.matches(it) }?.let { return Callback.Code(it) }
        params["error"]?.takeIf { ERROR.matches(it) }?.let { return Callback.Failed(it) }
        return Callback.Ignore
    }

    /** The cloud-held identity backup, reduced to its id and update time. */
    data class BackupInfo(val vpId: String, val updatedAt: Long)

    data class Summary(
        val session: String?,
        val discordName: String?,
        val member: Boolean?,
        val reason: String?,
        val planName: String?,
        val rank: String?,
        val graceUntil: Long?,
        val serverNow: Long?,
        val inviteUrl: String?,
        val linkError: String?,
        val backupKnown: Boolean = false, // true only when the payload actually carried the field
        val backup: BackupInfo? = null,
    )

    /** Best-effort parse of the account JSON; returns null if parsing fails. */
    fun parseSummary(text: String): Summary? = runCatching {
        val j = JSONObject(text)
        val plan = j.optJSONObject("plan")
        fun opt(k: String) = if (j.isNull(k)) null else j.optString(k).takeIf { it.isNotEmpty() }
        Summary(
            session = opt("session"),
            discordName = opt("discordName"),
            member = if (j.has("member") && !j.isNull("member")) j.getBoolean("member") else null,
            reason = opt("reason"),
            planName = plan?.optString("name")?.takeIf { it.isNotEmpty() },
            rank = opt("rank"),
            graceUntil = if (j.has("graceUntil") && !j.isNull("graceUntil")) j.getLong("graceUntil") else null,
            serverNow = if (j.has("serverNow") && !j.isNull("serverNow")) j.getLong("serverNow") else null,
            inviteUrl = opt("inviteUrl")?.takeIf { it.startsWith("https://") },
            linkError = opt("linkError")?.take(300),
            backupKnown = j.has("identityBackup"),
            backup = j.optJSONObject("identityBackup")?.let { b ->
                val id = b.optString("")
                // Only accept an id of the expected shape.
                if (id.matches(Regex(""))) BackupInfo(id, b.optLong("updatedAt")) else null
            },
        )
    }.getOrNull()

    /** "Free", "Supporter", "Supporter+", or the raw rank otherwise. */
    fun rankLabel(rank: String?): String = when (rank) {
        null, "", "free" -> "Free"
        "supporter" -> "Supporter"
        "supporter_plus" -> "Supporter+"
        else -> rank
    }

    /** Whether the rank is a supporter tier. */
    fun hasBadge(rank: String?): Boolean = rank == "supporter" || rank == "supporter_plus"

    /** One-line account status ("Free", "Supporter+ (Pro)", …). */
    fun rankText(rank: String?, planName: String?): String =
        rankLabel(rank) + if (planName != null && planName != "Free" && planName != "Supporter") " ($planName)" else ""

    fun startUrl(challenge: String, port: Int): String =
        "${BASE}/api/auth/discord/start?app=1&challenge=${challenge}&port=$port"

    const val BASE = "https://accounts.sample-host.example"
}
