/*
 * Compose UI for backing up this device's address to the signed-in account, restoring it from
 * there, or deleting the backup. AddressBackupPanel reads an AccountState snapshot to draw a
 * status card with buttons, and it keeps a local string that says which dialog is open. Each
 * button clears the last result through AppAccount before it opens a dialog. Confirming in a
 * dialog calls AppAccount to save, restore or delete. The outcome comes back as acct.backupResult,
 * which an effect watches to close the dialog on success or NOT_FOUND, while PassphraseDialog
 * checks its input locally and blocks confirmation while work is busy.
 */
package com.talredor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Plain words for a backup result, translated for the current language. */
private fun resultText(r: AddressBackupResult): String = when (r) {
    // The when is an expression over the enum, so it must cover every AddressBackupResult value; a
    // new value will not compile until it gets a branch here.
    AddressBackupResult.SAVED -> t("Backed up. Remember your passphrase: TalreDor can't recover it.")
    AddressBackupResult.RESTORED -> t("Restored. Make your server public to get your address back.")
    AddressBackupResult.DELETED -> t("Backup deleted.")
    AddressBackupResult.WRONG_PASSPHRASE -> t("That passphrase doesn't open the backup.")
    AddressBackupResult.NOT_FOUND -> t("There is no backup on your account.")
    AddressBackupResult.FAILED -> t("That didn't work. Check your connection and try again.")
}

/**
 * The card to back up this phone's address to the Discord account, or restore an
 * address from it. Returns nothing while nobody is signed in. Restoring asks for
 * the public address to be stopped first.
 */
@Composable
fun AddressBackupPanel(acct: AccountState, tunnelOn: Boolean) {
    // Returning before remember means the dialog selector is not kept while signed out, so signing
    // in again starts with no dialog open.
    if (!acct.signedIn) return
    val ctx = LocalContext.current
    // The when below has no else, so any other value shows no dialog at all.
    var dialog by remember { mutableStateOf("") } // "", "save", "restore", "delete"

    // Close the dialog once a backup is saved, restored, deleted or found missing.
    LaunchedEffect(acct.backupResult) {
        // The effect reruns whenever the result changes. FAILED and WRONG_PASSPHRASE leave the
        // dialog open so the user can fix the input and retry. A null result, set by
        // clearBackupResult, does nothing.
        when (acct.backupResult) {
            AddressBackupResult.SAVED, AddressBackupResult.RESTORED,
            AddressBackupResult.DELETED, AddressBackupResult.NOT_FOUND -> dialog = ""
            else -> {}
        }
    }

    val info = acct.backup
    // True only when both ids are known and differ. If ownId is null, the backup is treated as
    // this phone's own and the last text is shown.
    val otherBackup = info != null && acct.ownId != null && info.vpId != acct.ownId

    Panel {
        PanelTitle("ADDRESS BACKUP")
        Text(
            when {
                info == null ->
                    t("Back up your address to your Discord account, so you can get it back on a new phone or PC.")
                // takeLast(4) shows only the last four characters; a shorter vpId is shown whole.
                otherBackup ->
                    t("Your Discord account has a backed-up address (ending {id}) that is not the one on this phone. Restore it to use that address here.",
                        "id" to info.vpId.takeLast(4))
                else -> t("Your address is backed up to your Discord account.")
            },
            fontSize = 14.sp,
            fontWeight = if (otherBackup) FontWeight.Bold else FontWeight.Normal
        )

        // The result is shown on the card only while no dialog is open, because an open passphrase
        // dialog shows it itself. For example, WRONG_PASSPHRASE appears here in red after the
        // restore dialog is cancelled.
        acct.backupResult?.takeIf { dialog.isEmpty() }?.let { r ->
            Text(
                text = resultText(r),
                color = if (r == AddressBackupResult.FAILED || r == AddressBackupResult.WRONG_PASSPHRASE)
                    VP.red else VP.muted,
                fontSize = 13.sp
            )
        }

        // Clearing first keeps a new dialog from opening with the previous outcome already in it.
        // It also changes the effect's key back to null, so a repeat of the same result, such as
        // SAVED twice, still closes the dialog.
        VpButton("BACK UP MY ADDRESS", VP.gold, Modifier.fillMaxWidth(), !acct.backupBusy,
            { AppAccount.clearBackupResult(); dialog = "save" })

        // Restore and delete are offered only when backup info exists; backing up is always
        // offered and replaces any backup.
        if (info != null) {
            VpButton("RESTORE MY ADDRESS", VP.grass, Modifier.fillMaxWidth(), !acct.backupBusy,
                { AppAccount.clearBackupResult(); dialog = "restore" })
            TextButton(
                onClick = { AppAccount.clearBackupResult(); dialog = "delete" },
                enabled = !acct.backupBusy
            ) { Text("Delete the backup") }
        }
    }

    // Save passes tunnelOn as false, so only a restore is blocked by a running public address. The
    // delete dialog does not close itself on confirm; the effect closes it on DELETED or
    // NOT_FOUND.
    when (dialog) {
        "save" -> PassphraseDialog(
            title = "Back up your address",
            confirmLabel = "Back up",
            askTwice = true,
            tunnelOn = false,
            acct = acct,
            onConfirm = { AppAccount.saveBackup(ctx, it) },
            onClose = { dialog = "" }
        )

        "restore" -> PassphraseDialog(
            title = "Restore your address",
            confirmLabel = "Restore",
            askTwice = false,
            tunnelOn = tunnelOn,
            acct = acct,
            onConfirm = { AppAccount.restoreBackup(ctx, it) },
            onClose = { dialog = "" }
        )

        "delete" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = {
                TextButton(onClick = { AppAccount.deleteBackup(ctx) }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }) { Text("Cancel") } },
            title = { Text("Delete the address backup?") },
            text = {
                Text(
                    "This removes the backup on your Discord account. The address on this phone keeps working.",
                    fontSize = 14.sp
                )
            }
        )
    }
}

/** Asks for a passphrase, twice when creating a backup. The wrong passphrase and
 *  an unreachable Discord account are reported in words rather than alerts. */
@Composable
private fun PassphraseDialog(
    title: String,
    confirmLabel: String,
    askTwice: Boolean,
    tunnelOn: Boolean,
    acct: AccountState,
    onConfirm: (String) -> Unit,
    onClose: () -> Unit
) {
    // Both fields live inside the dialog's composition, so they start empty each time the dialog
    // is opened again.
    var phrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Strength is checked only when creating a backup. A restore accepts any non-empty text,
    // because it has to match whatever passphrase was chosen before.
    val problem = if (askTwice) IdentityBackup.passphraseProblem(phrase) else null
    // A mismatch is reported only once the second field has text, so an empty field shows no
    // error, but ready still needs the two to be equal.
    val mismatch = askTwice && confirm.isNotEmpty() && confirm != phrase
    val ready = if (askTwice) phrase.isNotEmpty() && problem == null && confirm == phrase
    else phrase.isNotEmpty()

    // Outside taps and Cancel are ignored while busy, so the dialog stays up until the result
    // arrives.
    AlertDialog(
        onDismissRequest = { if (!acct.backupBusy) onClose() },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(phrase) },
                enabled = ready && !acct.backupBusy && !tunnelOn
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !acct.backupBusy) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (askTwice) {
                    Text(
                        "Choose a passphrase of at least 12 characters. Only you know it: " +
                                "TalreDor can't recover it, and without it the backup can't be opened.",
                        fontSize = 14.sp
                    )
                } else {
                    Text(
                        "Type the passphrase you chose when you backed up your address. " +
                                "This phone will then use that address, and the one it has now is left behind.",
                        fontSize = 14.sp
                    )
                    if (tunnelOn) {
                        Text("Stop the public address first, then restore.", color = VP.red, fontSize = 13.sp)
                    }
                }

                OutlinedTextField(
                    value = phrase,
                    onValueChange = { phrase = it.take(200) },
                    label = { Text("Passphrase") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                if (askTwice) {
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it.take(200) },
                        label = { Text("Passphrase again") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // TOO_SHORT is hidden while the field is empty, so a fresh dialog shows no
                    // error; TOO_SIMPLE is shown as soon as it is reported.
                    if (phrase.isNotEmpty() && problem == IdentityBackup.Problem.TOO_SHORT) {
                        Text("Use at least 12 characters.", color = VP.red, fontSize = 12.sp)
                    }
                    if (problem == IdentityBackup.Problem.TOO_SIMPLE) {
                        Text("Choose something less repetitive.", color = VP.red, fontSize = 12.sp)
                    }
                    if (mismatch) {
                        Text("The two passphrases don't match.", color = VP.red, fontSize = 12.sp)
                    }
                }

                // The panel's effect closes the dialog on the success results, so the results that
                // stay visible here are FAILED and WRONG_PASSPHRASE, shown in red.
                if (acct.backupBusy) Text("Working…", color = VP.muted, fontSize = 13.sp)
                acct.backupResult?.let { r ->
                    Text(resultText(r), color = VP.red, fontSize = 13.sp)
                }
            }
        }
    )
}
