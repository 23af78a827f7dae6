package com.talredor.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

// A simple file manager for the server folder.
//
// Tap a folder to open it. Use "Import files" to copy files in from anywhere on the
// phone, and "Import folder" to copy a whole folder. Drop a plugin .jar into plugins/.

private val Paper = VP.paper
internal val Card = VP.card
internal val Ink = VP.ink
internal val Muted = VP.muted
internal val Red = VP.red
internal val Grass = VP.grass
private val Gold = VP.gold

/** A short, human file size, like the size column in any file manager. */
internal fun human(n: Long): String {
    // Anything under 1024 is shown as whole bytes, and that includes zero and negative values.
    if (n < 1024) return "$n B"
    val units = listOf("KB", "MB", "GB")
    var v = n.toDouble()
    var i = -1
    // i starts at -1, so the first division lands on KB, and it stops at GB. For example, 1536
    // gives 1.5 KB, 150000 gives 146 KB, and 3 TB still shows as 3072 GB.
    while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
    // At 100 or more, decimals are dropped so the width stays short. The format uses the default
    // locale, so the separator may be a comma.
    val num = if (v >= 100) "%.0f".format(v) else "%.1f".format(v)
    return "$num ${units[i]}"
}

/** Browse and manage the files in the server folder: browse into folders, import
 *  files or a whole folder from anywhere on the phone, delete, create folders, edit
 *  text, and see what is in plugins/ and mods/. */
@Composable
internal fun FilesScreen(root: File, serverAlive: Boolean, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The folder currently shown, starting at the server root.
    val dirState = remember { mutableStateOf(root) }
    var dir by dirState
    // Bumped after every change on disk. The listing is remembered against dir and tick, so
    // without a bump it would go stale.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // Status line after an import.
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val pendingDeleteState = remember { mutableStateOf<File?>(null) }
    var pendingDelete by pendingDeleteState
    // True while a folder is being copied.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The file currently open in the editor, if any.
    val editingState = remember { mutableStateOf<TextFile.Doc?>(null) }
    var editing by editingState
    // List folders first, then files, each group A to Z, like a file manager.
    val items = remember(dir, tick) {
        (dir.listFiles { f -> !f.name.startsWith(".vp-import") } ?: emptyArray())
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
    }

    // Import individual files. Several can be picked at once.
    val importer = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The status and the listing refresh on each report from importFiles. This path does not
        // set busy.
        scope.launch { importFiles(dirState, uris, ctx, tickState, statusState) }
    }
    // Import a whole folder.
    val importFolder = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { tree ->
        if (tree != null) bringIn(scope, dirState, busyState, statusState, tickState) { target -> FileImport.copyTree(PickedFolder.root(ctx, tree), target) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .systemBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "FILES",
                Modifier.weight(1f),
                color = Ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
            )
            // Up a folder, or leave the screen when at the server root.
            TextButton(onClick = {
                if (dir != root) dir = dir.parentFile ?: root else onBack()
            }) { Text(if (dir != root) "Up" else "Done") }
        }
        // Where you are, relative to the server root.
        val rel = dir.toRelativeString(root).ifEmpty { "server" }
        Text(
            if (rel == "server") "server" else "server/$rel",
            color = Muted,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
        )
        // Jump straight into the folders modded servers use.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // mkdirs creates the folder on first use and does nothing if it already exists.
            listOf("plugins", "mods", "config").forEach { name ->
                val target = File(root, name)
                AssistChip(
                    onClick = {
                        target.mkdirs()
                        dir = target
                        tick++
                    },
                    label = { Text(name) },
                )
            }
        }

        // Import files, and import a whole folder.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Btn("IMPORT FILES", Gold, Modifier.weight(1f)) { importer.launch(arrayOf("*/*")) }
            Btn("IMPORT FOLDER", Card, Modifier.weight(1f)) {
                // Ignored while a copy runs, so only one folder import from here is in flight at a
                // time.
                if (!busy) importFolder.launch(null)
            }
        }
        // Create an empty folder here, using the first free name.
        TextButton(onClick = {
            var n = "new folder"
            var i = 1
            while (File(dir, n).exists()) n = "new folder ${i++}"
            File(dir, n).mkdirs()
            tick++
        }) {
            Text("New folder", fontWeight = FontWeight.Bold)
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (status.isNotEmpty()) Text(status, color = Ink, fontSize = 13.sp)

        Text(
            "Drop plugin .jar files in plugins/ (mods/ for Fabric). Changes apply when " +
                "the server restarts. Tap a text file to edit it.",
            color = Muted,
            fontSize = 12.sp,
        )

        // Entries whose names start with .vp-import are filtered out, so a folder holding only
        // those shows as empty.
        if (items.isEmpty()) {
            Text("Empty folder.", color = Muted, modifier = Modifier.padding(top = 12.dp))
        } else {
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by path, so rows keep their identity when the listing reloads.
                val row = FileRowItem(items, scope, dirState, statusState, editingState, busyState, tickState, pendingDeleteState)
                items(items.size, key = { items[it].path }) { i -> row(this, i) }
            }
        }
    }

    // The editor opens over the file list when a file is tapped.
    editing?.let { doc ->
        TextEditorScreen(doc, serverAlive, onClose = { editing = null; tick++ })
    }

    // Nothing is deleted until the dialog is confirmed. tick is bumped even if only part of a
    // folder was removed, so the list shows what remains.
    pendingDelete?.let { f ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(t("Delete {name}?", "name" to f.name)) },
            text = {
                Text(
                    if (f.isDirectory) "This folder and everything in it will be deleted."
                    else "This file will be deleted.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    f.deleteRecursively()
                    pendingDelete = null
                    tick++
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
        )
    }
}

/** Open a tapped file in the editor, surfacing a reason when it cannot be edited. */
internal fun openFile(scope: CoroutineScope, status: MutableState<String>, editing: MutableState<TextFile.Doc?>, f: File) {
    scope.launch {
        // The read runs on the IO pool; the result is then applied on the composition's scope.
        when (val r = openTextFile(f)) {
            is TextFile.Result.Opened -> {
                // Clears any earlier refusal or import message once a file opens.
                status.value = ""
                editing.value = r.doc
            }
            is TextFile.Result.Refused -> status.value =
                when (r.why) {
                    TextFile.Why.TOO_BIG -> t("{name} is too big to edit here (the limit is 256 KB).", "name" to f.name)
                    TextFile.Why.NOT_TEXT -> t("{name} is not a text file, so it can't be edited.", "name" to f.name)
                    TextFile.Why.UNREADABLE -> t("Couldn't read {name}.", "name" to f.name)
                }
        }
    }
}

/** Copy something into the current folder off the main thread and report what happened. */
internal fun bringIn(
    scope: CoroutineScope, dir: MutableState<File>, busy: MutableState<Boolean>,
    status: MutableState<String>, tick: MutableIntState, work: (File) -> File,
) {
    // The folder is captured now, so the copy lands where it started even if the user browses
    // away while it runs.
    val target = dir.value
    busy.value = true
    // Set before the launch so the message appears right away.
    status.value = t("Copying\u2026 keep this screen open.")
    scope.launch {
        status.value = withContext(Dispatchers.IO) { bringInMessage(work, target) }
        // Clearing busy lets the progress bar disappear and re-enables folder import. Bumping
        // tick reloads the listing so the new item appears.
        busy.value = false
        tick.intValue++
    }
}

/** Turn an import failure into a real sentence. */
internal fun refusal(e: FileImport.Refused): String = when (e.code) {
    "unsafe" -> t("Refused: {detail}. Nothing was added.", "detail" to (e.message ?: ""))
    "too-big" -> t("Too big to add: {detail}. Nothing was added.", "detail" to (e.message ?: ""))
    "no-space" -> t("Not enough free space on the phone. Nothing was added.")
    "bad-zip" -> t("That file is not a readable zip.")
    else -> t("Couldn't add it: {detail}", "detail" to (e.message ?: ""))
}

/** The real file name behind a picked URI, falling back to the last path segment
 *  when the provider has no display name. */
internal fun fileName(ctx: Context, uri: Uri): String? {
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c ->
            if (c.moveToFirst()) {
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A blank display name returns null here rather than falling back to the path
                // segment; only a missing column or a null value falls through. Keeping the part
                // after the last '/' means a name can never carry folders with it.
                if (i >= 0) c.getString(i)?.let { return it.substringAfterLast('/').ifBlank { null } }
            }
        }
    // Null when the URI has no path segments.
    return uri.lastPathSegment?.substringAfterLast('/')
}

/** A rounded, bordered button; light backgrounds get dark text. */
@Composable
private fun Btn(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same shape is used for clipping, the border and the button, so all three edges line up.
    val shape = RoundedCornerShape(10.dp)
    Button(
        onClick = onClick,
        modifier = modifier
            .clip(shape)
            .border(1.dp, VP.line, shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = if (color == Gold || color == Card) Ink else Color.White,
        ),
    ) { Text(label, fontWeight = FontWeight.Black, maxLines = 1) }
}
