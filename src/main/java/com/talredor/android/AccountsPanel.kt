/*
 * Shows whether server.properties lets players without a licensed account join, and switches it by
 * writing online-mode and enforce-secure-profile together. Turning it on goes through a
 * confirmation dialog first, while turning it off applies at once. On paper servers, while the
 * switch is on, the panel offers to install AuthMe from Modrinth in a coroutine that does the
 * download on the IO dispatcher. Every successful change raises a restart flag, and a restart
 * button is shown only while the server is alive.
 */
package com.talredor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Modrinth project id of the AuthMe login plugin.
private const val AUTHME_ID = "3IEZ9vol"

// Plain read of server.properties: cracked players are allowed when online-mode is "false".
fun isCracked(files: Files): Boolean =
    ServerProps.read(File(files.server, "server.properties"))["online-mode"] == "false"

// Lets you decide whether people WITHOUT a licensed Minecraft account may join. Turning this ON
// sets online-mode and enforce-secure-profile to false, so anyone can connect under any name,
// even an admin's. That's safe only if someone else controls who may be that name — a private
// allowlist (Settings) or a login plugin like AuthMe that makes players /register and /login a password.
@Composable
fun AccountsPanel(files: Files, alive: Boolean, onRestart: () -> Unit) {
    // This scope belongs to the composition, so an install still running is cancelled when the
    // panel leaves the screen.
    val scope = rememberCoroutineScope()
    val props = remember { File(files.server, "server.properties") }
    // The file is read only on first composition; later edits made outside this panel show up only
    // after the panel is composed again.
    var cracked by remember { mutableStateOf(isCracked(files)) }
    var confirm by remember { mutableStateOf(false) }
    var restartNeeded by remember { mutableStateOf(false) }
    // An empty string means idle; any other text becomes the install button's label and also
    // disables the button.
    var busy by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Checked against what is actually installed on the server.
    var pluginInstalled by remember { mutableStateOf(Modrinth.isInstalled(files, AUTHME_ID)) }

    // Both keys get the inverse of the switch, so allowCracked = true writes "false" to each.
    fun apply(allowCracked: Boolean) {
        runCatching {
            ServerProps.write(props, mapOf(
                "online-mode" to (!allowCracked).toString(),
                "enforce-secure-profile" to (!allowCracked).toString()))
        }.onSuccess {
            // The switch changes only after the write succeeds, so on failure it keeps showing
            // what the file still holds.
            cracked = allowCracked
            restartNeeded = true
            note = ""
        }.onFailure { note = t("Couldn't save: {detail}", "detail" to it.message) }
    }

    Panel {
        PanelTitle("PLAYER ACCOUNTS")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Allow cracked players", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(if (cracked) "ON — people without a Minecraft account can join" else "OFF — only players with a Minecraft account",
                    fontSize = 12.sp, color = if (cracked) VP.red else VP.muted)
            }
            // Switching on only opens the dialog, and switching off calls apply(false) straight
            // away.
            Switch(cracked, onCheckedChange = { on -> if (on) confirm = true else apply(false) })
        }
        if (cracked) {
            Text("Anyone can join under any name, even an admin's. Turn on the whitelist in Settings, or add a login plugin so players must register a password.",
                fontSize = 13.sp, color = VP.ink)
            // AuthMe is offered only for this server type, and the install asks Modrinth for the
            // matching "paper" build.
            if (files.type == "paper") {
                if (pluginInstalled) {
                    Text("Login plugin installed (AuthMe). Players use /register and /login.",
                        fontSize = 13.sp, color = VP.grassDark, fontWeight = FontWeight.Bold)
                } else {
                    VpButton(if (busy.isEmpty()) "ADD LOGIN PROTECTION (AUTHME)" else busy, VP.grass,
                        Modifier.fillMaxWidth(), enabled = busy.isEmpty()) {
                        scope.launch {
                            // busy is set before the IO work starts, so the button is already
                            // disabled and a second tap can't start a second install.
                            busy = "Installing…"; note = ""
                            try {
                                withContext(Dispatchers.IO) {
                                    // Progress messages are cut to 40 characters so they fit as
                                    // the button label.
                                    Modrinth.install(files, AUTHME_ID, "AuthMe", "paper", files.version) { busy = it.take(40) }
                                }
                                // This runs only when install returns without throwing.
                                pluginInstalled = true; restartNeeded = true
                                note = "AuthMe installed."
                            } catch (e: Exception) {
                                // This is the fallback text for an exception that has no message.
                                note = e.message ?: "Couldn't install AuthMe"
                            }
                            // busy is cleared after both success and failure, which turns the
                            // button back on.
                            busy = ""
                        }
                    }
                }
            }
        }
        // The note is shared by save errors and install results, and a successful apply clears it.
        if (note.isNotEmpty()) Text(note, fontSize = 13.sp, color = VP.ink)
        if (restartNeeded) {
            if (alive) {
                Text("Restart the server to apply.", fontSize = 13.sp, color = VP.ink, fontWeight = FontWeight.Bold)
                // The flag is cleared right after onRestart is called, which hides the prompt.
                VpButton("RESTART NOW", VP.gold, Modifier.fillMaxWidth()) { onRestart(); restartNeeded = false }
            } else {
                Text("Applies the next time you start the server.", fontSize = 13.sp, color = VP.muted)
            }
        }
    }

    // Closing the dialog or pressing Cancel leaves the setting as it was, and only the confirm
    // button calls apply(true).
    if (confirm) {
        AlertDialog(onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; apply(true) }) { Text("Allow cracked players") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
            title = { Text("Allow cracked players?") },
            text = { Text("Anyone can connect under any name, including an admin's — no password or Minecraft account needed. Only safe if you also whitelist players (Settings) or add a login plugin like AuthMe so only registered players can play. You can turn this off anytime.") })
    }
}
