package com.talredor.android

// Pure membership grace logic, kept free of Android types. Grace is measured
// against the server's clock sample rather than the phone's clock.
object GateLogic {

    const val DAY: Long = 86_400_000L
    const val OFFLINE_HOLD_MS: Long = 7 * 86_400_000L // hold a cached verdict for a week

    data class Config(
        val graceUntil: Long?,
        val serverNow: Long,
        val at: Long,
        val inviteUrl: String?,
    )

    enum class Failure { UNREACHABLE, UNAUTHORIZED }

    data class Status(val member: Boolean, val reason: String?)

    data class LastGood(val member: Boolean, val at: Long)

    data class Gate(
        val allowed: Boolean,
        val mustSignIn: Boolean,
        val banner: Banner,
        val reason: String,
        val graceDaysLeft: Long?,
    )

    enum class Banner { NONE, GRACE, BLOCKED }

    private data class Verdict(val allowed: Boolean, val mustSignIn: Boolean, val reason: String)

    private fun ceilDiv(a: Long, b: Long): Long = Math.floorDiv(a + b - 1, b)

    fun evaluate(
        existingInstall: Boolean,
        hasSession: Boolean,
        config: Config?,
        status: Status?,
        failure: Failure?,
        lastGood: LastGood?,
        now: Long,
    ): Gate {
        val graceUntil = config?.graceUntil
        // Advance server time by the wall-clock elapsed since its sample.
        val serverNow = config?.let { it.serverNow + maxOf(0L, now - it.at) }

        // Grace only applies to an existing install; a missing grace end or
        // server time keeps it open.
        val grace = existingInstall && (graceUntil == null || serverNow == null || serverNow < graceUntil)

        var graceDaysLeft: Long? = null
        if (grace && graceUntil != null && serverNow != null) {
            graceDaysLeft = maxOf(0L, ceilDiv(graceUntil - serverNow, DAY))
        }

        val m = membership(hasSession, status, failure, lastGood, now)

        if (grace) {
            // During grace the launch is always allowed; a failed check only shows the grace banner.
            return Gate(
                allowed = true,
                mustSignIn = false,
                banner = if (m.allowed) Banner.NONE else Banner.GRACE,
                reason = m.reason,
                graceDaysLeft = graceDaysLeft,
            )
        }
        return Gate(
            allowed = m.allowed,
            mustSignIn = m.mustSignIn,
            banner = if (m.allowed) Banner.NONE else Banner.BLOCKED,
            reason = m.reason,
            graceDaysLeft = null,
        )
    }

    private fun membership(
        hasSession: Boolean,
        status: Status?,
        failure: Failure?,
        lastGood: LastGood?,
        now: Long,
    ): Verdict {
        if (!hasSession) return Verdict(false, true, "signed_out")
        // The portal explicitly rejected this member's auth — re-sign-in fixes it.
        if (failure == Failure.UNAUTHORIZED) return Verdict(false, true, "session_rejected")
        // No decisive reading (no status, or the portal is unreachable): use a
        // recent cached verdict, otherwise allow offline.
        if (failure == Failure.UNREACHABLE || status == null) {
            if (lastGood != null && now - lastGood.at <= OFFLINE_HOLD_MS) {
                return if (lastGood.member) Verdict(true, false, "ok")
                else Verdict(false, false, "not_in_server")
            }
            return Verdict(true, false, "offline_ok")
        }
        if (status.member) return Verdict(true, false, "ok")
        val reason = status.reason ?: "not_in_server"
        return Verdict(false, reason == "recheck", reason)
    }
}
