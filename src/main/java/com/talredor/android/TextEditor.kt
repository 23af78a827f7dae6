/*
 * Shows a full-screen Compose dialog for editing one TextFile.Doc, keeping the live buffer apart
 * from the last saved snapshot. Comparing the two gives the unsaved-changes flag, which enables
 * Save and decides whether closing needs a prompt. Save runs TextFile.save on the IO dispatcher
 * and handles its result back on the composition's scope. A Changed result opens a confirmation
 * that runs save again with overwrite set, and a successful save replaces the snapshot, so the
 * buffer reads as clean.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A full-screen text editor for a server text file: a title bar with the file's
 * name, Cancel and Save, a short warning about saving while the server runs, and
 * a single large monospace text area.
 *
 * Edits are held in memory until Save. If the file changed on disk since it was
 * opened, it asks before writing over it. There is no autosave.
 */
@Composable
fun TextEditorScreen(opened: TextFile.Doc, serverAlive: Boolean, onClose: () -> Unit) {
    // The last saved version, replaced by r.doc after each successful save and passed to
    // TextFile.save on every later save.
    var doc by remember { mutableStateOf(opened) }
    // Seeded from opened only on first composition; remember has no key, so a different opened
    // passed in later does not reset the buffer.
    var text by remember { mutableStateOf(opened.text) }
    var msg by remember { mutableStateOf("") }
    // True while a write is in flight; it disables Save so a second save cannot start before the
    // first returns.
    var saving by remember { mutableStateOf(false) }
    var askDiscard by remember { mutableStateOf(false) }
    var askOverwrite by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Compares whole strings, so typing a letter and deleting it again counts as clean.
    val dirty = text != doc.text
    // Shared by Cancel and the dialog's dismiss request, such as the back gesture, so both paths
    // ask before edits are lost.
    val tryClose = { if (dirty) askDiscard = true else onClose() }

    fun save(overwrite: Boolean = false) {
        // Captures the buffer at call time, so the write uses exactly this text even if typing
        // continues while it runs.
        val now = text
        saving = true
        scope.launch {
            // The file work runs on Dispatchers.IO, and the state updates after withContext return
            // on the launching scope.
            when (val r = withContext(Dispatchers.IO) { TextFile.save(doc, now, overwrite) }) {
                is TextFile.Saved.Done -> {
                    doc = r.doc
                    msg = if (serverAlive) t("Saved. Restart the server to apply it.") else t("Saved.")
                }
                TextFile.Saved.Changed -> askOverwrite = true // the file changed under us
                is TextFile.Saved.Failed -> msg = t("Couldn't save: {detail}", "detail" to r.detail)
            }
            // Reached after every result, including Changed and Failed, so Save is enabled again
            // whenever edits remain.
            saving = false
        }
    }

    // A tap outside cannot close the editor; the two window flags let it fill the screen, and the
    // Column pads for system bars itself.
    Dialog(
        onDismissRequest = tryClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false,
        ),
    ) {
        // imePadding keeps the text area above the on-screen keyboard, and the field's weight(1f)
        // lets it take whatever height remains.
        Column(
            Modifier
                .fillMaxSize()
                .background(VP.paper)
                .systemBarsPadding()
                .imePadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Title bar: the name on the left, then Cancel and Save.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(doc.file.name, color = VP.ink, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 2, modifier = Modifier.weight(1f))
                TextButton(onClick = tryClose) { Text("Cancel") }
                TextButton(onClick = { save() }, enabled = dirty && !saving) {
                    Text("Save", color = if (dirty) VP.grass else VP.muted, fontWeight = FontWeight.Black)
                }
            }
            if (serverAlive) {
                Text(
                    "The server is running. Changes apply after a restart, and the server may overwrite some files.",
                    color = VP.muted, fontSize = 12.sp,
                )
            }
            // Any edit clears msg in onValueChange, so a Saved or error note disappears as soon as
            // the text changes.
            if (msg.isNotEmpty()) Text(msg, color = VP.ink, fontSize = 13.sp)

            // The document, as a monospace text area that takes the rest of the screen.
            OutlinedTextField(
                value = text, onValueChange = { text = it; msg = "" },
                modifier = Modifier.fillMaxWidth().weight(1f),
                textStyle = TextStyle(color = VP.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
            )
        }

        // onClose runs only from Discard; dismissing this prompt or choosing Keep editing leaves
        // the buffer untouched.
        if (askDiscard) {
            AlertDialog(
                onDismissRequest = { askDiscard = false },
                title = { Text(t("Discard your edits?")) },
                text = { Text(t("Your changes won't be saved.")) },
                confirmButton = { TextButton(onClick = { askDiscard = false; onClose() }) { Text(t("Discard")) } },
                dismissButton = { TextButton(onClick = { askDiscard = false }) { Text(t("Keep editing")) } },
            )
        }
        // Cancel here keeps the edits in the buffer and still unsaved; only Overwrite calls save
        // again, with overwrite true.
        if (askOverwrite) {
            AlertDialog(
                onDismissRequest = { askOverwrite = false },
                title = { Text(t("The file changed")) },
                text = { Text(t("This file changed on disk since you opened it. Overwrite it with your version?")) },
                confirmButton = { TextButton(onClick = { askOverwrite = false; save(overwrite = true) }) { Text(t("Overwrite")) } },
                dismissButton = { TextButton(onClick = { askOverwrite = false }) { Text(t("Cancel")) } },
            )
        }
    }
}
