/*
 * Shows a dialog for backing up and restoring the secret code that Prefs keeps. Copying puts
 * prefs.token on the clipboard. Restoring takes pasted text, capped at 200 characters, and only
 * after a second confirm dialog passes it to prefs.restoreToken. Both paths report back through
 * the shared msg state, which is shown under the RESTORE button.
 */
package com.talredor.android

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Backup and restore of the secret code that owns the public port and custom address.

@Composable
fun IdentityDialog(tunnelOn: Boolean, onClose: () -> Unit) {
  val context = LocalContext.current
  // remember keeps one Prefs instance across recompositions instead of building a new one on every
  // redraw.
  val prefs = remember { Prefs(context) }
  var code by remember { mutableStateOf("") }
  var msg by remember { mutableStateOf("") }
  // True while the second dialog is shown, so replacing the stored code always takes two taps.
  var confirm by remember { mutableStateOf(false) }
  AlertDialog(onDismissRequest = onClose,
    confirmButton = { TextButton(onClick = onClose) { Text("CLOSE") } },
    title = { Text("Backup & restore") },
    text = { Column(Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text("Your public port and custom address belong to a secret code kept on this phone. If you uninstall TalreDor, clear its data or switch phones, a new code is made and the old address is left behind (supporter perks included). Copy the code to keep it.",
          fontSize = 14.sp)
      Text("Anyone who has the code can take over your address, so keep it private.",
          fontSize = 13.sp, fontWeight = FontWeight.Bold)
      VpButton("COPY BACKUP CODE", VP.gold, Modifier.fillMaxWidth(),
          onClick = { copyBackup(prefs, context) { msg = it } })
      HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
      Text("Restore on a reinstalled app or a new phone", fontSize = 14.sp, fontWeight = FontWeight.Bold)
      // Input is cut to its first 200 characters, so a pasted 250-character string keeps only
      // characters 1 to 200.
      OutlinedTextField(code, { code = it.take(200) },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Backup code") },
          singleLine = true)
      if (tunnelOn) Text("Stop the public address first, then restore.", color = VP.red, fontSize = 12.sp)
      // RESTORE is enabled only while the tunnel is off and IdentityLogic.looksValid accepts the
      // text. This is a pre-check, and restoreToken can still reject the code later.
      VpButton("RESTORE", VP.grass, Modifier.fillMaxWidth(),
          enabled = !tunnelOn && IdentityLogic.looksValid(code),
          onClick = { confirm = true })
      if (msg.isNotEmpty()) Text(msg, fontSize = 13.sp)
    } })
  // This dialog is placed after the outer AlertDialog, so it stacks on top of it while the outer
  // dialog stays open underneath.
  if (confirm) {
    AlertDialog(onDismissRequest = { confirm = false },
      confirmButton = { TextButton(onClick = {
        confirm = false
        msg = if (prefs.restoreToken(code)) {
          // Only when restoreToken returns true is the field cleared. On false the typed text
          // stays in the field so it can be corrected.
          code = ""; "Restored. Make your server public to get your address back."
        } else "That doesn't look like a TalreDor backup code."
      }) { Text("RESTORE") } },
      dismissButton = { TextButton(onClick = { confirm = false }) { Text("CANCEL") } },
      title = { Text("Restore this code?") },
      text = { Text("The code on this phone will be replaced.") })
  }
}

private fun copyBackup(prefs: Prefs, context: Context, setMsg: (String) -> Unit) {
  // The clip carries the raw token as plain text under a fixed label.
  val clip = ClipData.newPlainText("TalreDor backup code", prefs.token)
  // Flag the copied code as sensitive (Android 13+).
  if (Build.VERSION.SDK_INT >= 33) {
    // Replaces the description's extras with a bundle holding the sensitive flag. On SDK below 33
    // the clip is copied without it.
    clip.description.extras = PersistableBundle().apply {
      putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
    }
  }
  // setPrimaryClip overwrites whatever was on the clipboard before.
  context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
  // This message is set only after the clipboard call returns.
  setMsg("Backup code copied. Paste it somewhere private (a password manager or a note to yourself).")
}
