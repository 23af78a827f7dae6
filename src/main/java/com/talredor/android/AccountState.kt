package com.talredor.android

/**
 * The account screen's state.
 */
data class AccountState(
    val signedIn: Boolean = false,
    val discordName: String? = null,
    val planName: String? = null,
    val rank: String? = null,
    val gate: GateLogic.Gate =
        GateLogic.Gate(false, true, GateLogic.Banner.BLOCKED, "signed_out", null),
    val reachable: Boolean = false,
    val inviteUrl: String? = null,
    // Sign-in UI: in-flight + last failure.
    val signingIn: Boolean = false,
    val signInFailed: Boolean = false,
    // The verdict on a failed link attempt; null when there is nothing to tell the user.
    val linkError: String? = null,
    // Backup status.
    val backup: AccountLogic.BackupInfo? = null,
    val ownId: String? = null,
    // Backup/restore running; result is null until one happens.
    val backupBusy: Boolean = false,
    val backupResult: AddressBackupResult? = null,
)
