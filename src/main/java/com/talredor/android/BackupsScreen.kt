/*
 * Builds the backups screen, where the world can be backed up, imported from a zip, restored,
 * saved out as a copy or deleted, plus a small last-backup line and shared choice and settings
 * helpers. BackupsScreen keeps its state in remembered Compose state, and a lifecycle-bound loop
 * (pollBackups) refreshes the status, the backup list and the clock while the screen is at least
 * started. The screen derives `running` from status.isActive(now), and that value locks out
 * overlapping actions. A backup either asks the running server through ServerService.send or runs
 * BackupRunner on the IO dispatcher; restore, import and delete first park their target in a
 * pending variable and only act once its dialog is confirmed.
 */
package com.talredor.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `alive` and `online` gate the actions: backing up needs either no server or an online one, while
 * restoring and importing need the server stopped.
 */
@Composable
fun BackupsScreen(files: Files, alive: Boolean, online: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The runner is remembered once and shared by manual backups, restores, imports and the
    // settings panel, so they all work on the same backup place.
    val runner = remember { BackupRunner(BackupPlace.of(files), ServerService.appBuild(context)) }
    // Seeded from runner.settings() only on first composition; later changes go through
    // saveSettings, which updates this state and persists it.
    val settings = remember { mutableStateOf(runner.settings()) }
    // The status, list and clock are kept as MutableState objects as well as delegates, so
    // pollBackups, refreshBackupItems and the save helper can write them from outside composition.
    val statusState = remember { mutableStateOf(BackupStatus()) }
    var status by statusState
    val itemsState = remember { mutableStateOf<List<BackupEntry>>(emptyList()) }
    var items by itemsState
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var now by nowState
    var pendingRestore by remember { mutableStateOf<BackupEntry?>(null) }
    var pendingDelete by remember { mutableStateOf<BackupEntry?>(null) }
    // Holds the entry between launching the save picker and its result, because the result
    // callback only receives the chosen Uri.
    var saving by remember { mutableStateOf<BackupEntry?>(null) }
    var pendingImport by remember { mutableStateOf<Uri?>(null) }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // LaunchedEffect(Unit) starts once, and repeatOnLifecycle cancels the poll when the screen
    // drops below STARTED and restarts it on return, so the list and clock stay current only while
    // visible.
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            pollBackups(runner, files, statusState, itemsState, nowState)
        }
    }
    // Recomputed on every recomposition from the latest status and clock; the buttons below use it
    // to prevent starting a second job while one is active.
    val running = status.isActive(now)

    val saver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        val entry = saving
        // Cleared before the null check, so a cancelled picker (null uri) also forgets the entry
        // and nothing is written.
        saving = null
        if (uri != null && entry != null) scope.launch { saveBackupCopyAndReport(context, uri, files, entry, noteState) }
    }

    // Pick a zip to import as a world; the import itself waits for confirmation in a dialog.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pendingImport = uri
    }

    // Remembered so the formatter is not rebuilt on each recomposition; it gives a medium date
    // with a short time.
    val fmt = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VP.paper)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("BACKUPS", color = VP.ink, fontSize = 30.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("← BACK", color = VP.ink, fontWeight = FontWeight.Bold) }
        }

        Panel {
            PanelTitle("BACK UP YOUR WORLD")
            Text(
                "A backup is a copy of your world. If something goes wrong (a mistake, a crash, someone breaking your builds), you can go back to it.",
                color = VP.muted, fontSize = 13.sp
            )

            // Entries with reason "before-restore" are skipped, so the safety copies taken around
            // a restore never count as the last backup; the first remaining entry in list order is
            // the one reported.
            val latest = items.firstOrNull { it.reason != "before-restore" }
            Text(
                if (latest == null) t("No backup yet.")
                else t("Last backup: {ago}", "ago" to BackupsLogic.ago(now, latest.createdAt)),
                color = if (latest == null) VP.red else VP.grassDark,
                fontSize = 14.sp, fontWeight = FontWeight.Bold
            )

            if (running) {
                // A determinate bar is shown only once the total is known, for example 3 done of
                // 12 gives 0.25; coerceIn keeps the fraction in range if done ever exceeds total.
                if (status.total > 0) {
                    LinearProgressIndicator(
                        progress = { (status.done.toFloat() / status.total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(), color = VP.grass
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = VP.grass)
                }
                Text(BackupsLogic.phase(status.phase), color = VP.ink, fontSize = 13.sp)
            } else if (status.finishedAt > 0 && now - status.finishedAt < 120_000) {
                Text(
                    BackupsLogic.result(status),
                    color = if (status.phase == "failed") VP.red else VP.grassDark,
                    fontSize = 13.sp
                )
            }
            // The note carries messages from saving a copy, importing or a refused restore, and it
            // is cleared whenever a new backup, restore or import is started.
            if (note.isNotEmpty()) Text(note, color = VP.ink, fontSize = 13.sp)

            // The label changes only for non-restore jobs; while a restore runs the button keeps
            // BACK UP NOW but is disabled through `running`.
            VpButton(
                if (running && status.reason != "restore") "BACKING UP…"
                else "BACK UP NOW",
                VP.grass, Modifier.fillMaxWidth(),
                enabled = !running && (!alive || online),
                onClick = {
                    note = ""
                    if (alive) {
                        // A running server makes the backup itself after being asked to save first.
                        ServerService.send(context, "backup")
                    } else {
                        // With no server running, the runner makes the copy itself on the IO
                        // dispatcher, recording "manual" as the reason.
                        scope.launch(Dispatchers.IO) { runner.run("manual", false) }
                    }
                }
            )
            // Explains why the button is disabled while the server is alive but not yet online.
            if (alive && !online) {
                Text("Wait until the server is online, then you can back it up.", color = VP.muted, fontSize = 12.sp)
            } else if (alive) {
                Text(
                    "The server is asked to save first, so the copy is complete. Players are not kicked.",
                    color = VP.muted, fontSize = 12.sp
                )
            }
        }

        // Importing a world is only possible while the server is stopped.
        Panel {
            PanelTitle("IMPORT A WORLD")
            Text(
                "Bring in a world from somewhere else — another host, a friend's copy, an old backup you downloaded. " +
                    "What is there now is saved first, so this can be undone.",
                color = VP.muted, fontSize = 13.sp
            )
            VpButton("IMPORT WORLD", VP.card, Modifier.fillMaxWidth(),
                enabled = !alive && !running) {
                importer.launch(arrayOf("application/zip", "*/*"))
            }
            if (alive) {
                Text("Stop the server to import a world.", color = VP.muted, fontSize = 12.sp)
            } else {
                Text("Pick a .zip file with the world in it.", color = VP.muted, fontSize = 12.sp)
            }
        }

        Panel {
            BackupSettingsPanel(scope, runner, settings)
        }

        Panel {
            PanelTitle("YOUR BACKUPS")
            if (items.isEmpty()) {
                Text("Nothing here yet. Tap BACK UP NOW to make the first one.", color = VP.muted, fontSize = 13.sp)
            } else {
                // Sums the stored sizes of every listed backup, including before-restore copies,
                // before formatting them for the summary line.
                val total = items.sumOf { it.size }
                Text(
                    if (items.size == 1) t("1 backup uses {size} of storage.", "size" to BackupsLogic.size(total))
                    else t("{n} backups use {size} of storage.", "n" to items.size, "size" to BackupsLogic.size(total)),
                    color = VP.muted, fontSize = 12.sp
                )
            }

            for (item in items) {
                Column(
                    Modifier.fillMaxWidth().border(2.dp, VP.ink).background(VP.paper).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column {
                        Text(fmt.format(Date(item.createdAt)), fontSize = 15.sp, fontWeight = FontWeight.Black)
                        val kind = BackupsLogic.reason(item.reason)
                        val age = BackupsLogic.ago(now, item.createdAt)
                        val sized = BackupsLogic.size(item.size)
                        Text("$kind · $sized · $age", color = VP.muted, fontSize = 12.sp)
                    }
                    // Restore is disabled while the server is alive or a job runs; the confirm
                    // dialog checks the server again because it can start after the dialog opens.
                    VpButton("RESTORE", VP.gold, Modifier.fillMaxWidth(),
                        enabled = !alive && !running) { pendingRestore = item }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        VpButton("SAVE COPY", VP.card, Modifier.weight(1f), enabled = !running) {
                            // The entry is stored before the picker opens, and its name is offered
                            // as the suggested file name.
                            saving = item
                            saver.launch(item.name)
                        }
                        VpButton("DELETE", VP.card, Modifier.weight(1f), enabled = !running) {
                            pendingDelete = item
                        }
                    }
                }
            }

            // The hint depends only on whether the server is alive and is shown only when there is
            // something to restore.
            val hint = BackupsLogic.restoreHint(alive)
            if (hint.isNotEmpty() && items.isNotEmpty()) {
                Text(hint, color = VP.muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Each dialog is drawn only while its pending value is non-null, and every confirm or dismiss
    // path sets it back to null first so the dialog closes.
    pendingRestore?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text("Restore this backup?") },
            text = {
                val when_ = fmt.format(Date(entry.createdAt))
                Text(
                    t(
                        "Your world goes back to how it was on {when}. What is there now is saved as a backup first, so you can undo this.",
                        "when" to when_
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore = null
                    note = ""
                    if (ServerService.isAlive(context)) {
                        // The server is running, so only the hint is shown instead of restoring.
                        note = BackupsLogic.restoreHint(true)
                    } else {
                        TunnelService.endSleep(context)
                        scope.launch(Dispatchers.IO) { restoreBackup(runner, entry) }
                    }
                }) { Text("RESTORE") }
            },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text("Cancel") } }
        )
    }

    pendingImport?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingImport = null },
            title = { Text("Import this world?") },
            text = {
                Text("What is there now is saved as a backup first, so this can be undone.")
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingImport = null
                    note = ""
                    TunnelService.endSleep(context)
                    scope.launch {
                        // The import runs on IO and its status is kept for the note shown
                        // afterwards.
                        val imported = withContext(Dispatchers.IO) {
                            importWorldStatus(context, uri, runner)
                        }
                        // The list is reloaded right after the import, so backups it made appear
                        // without waiting for the next poll; the note is then set back in the
                        // screen's scope.
                        items = withContext(Dispatchers.IO) { listBackups(files) }
                        note = BackupsLogic.result(imported)
                    }
                }) { Text("IMPORT") }
            },
            dismissButton = { TextButton(onClick = { pendingImport = null }) { Text("Cancel") } }
        )
    }

    pendingDelete?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete this backup?") },
            text = {
                Text(
                    t(
                        "The backup from {when} is removed from this phone for good.",
                        "when" to fmt.format(Date(entry.createdAt))
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch { refreshBackupItems(files, entry, itemsState) }
                }) { Text("DELETE") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } }
        )
    }
}

/**
 * One line telling when the last backup was made; shows nothing until that is known.
 */
@Composable
fun LastBackupLine(files: Files) {
    // -1 means not loaded yet, 0 means no backup exists, and any other value is the time of the
    // last backup in milliseconds.
    val lastState = remember { mutableLongStateOf(-1L) }
    var last by lastState
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var now by nowState
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            lastBackupLineLoop(files, lastState, nowState)
        }
    }
    // Nothing is drawn until lastBackupLineLoop has written a real value, which avoids briefly
    // showing "No backup yet." before loading.
    if (last < 0) return
    Text(
        if (last == 0L) t("No backup yet.")
        else t("Last backup: {ago}", "ago" to BackupsLogic.ago(now, last)),
        color = if (last == 0L) VP.red else VP.muted,
        fontSize = 12.sp
    )
}

/** Rows of up to three choice boxes; the selected one is highlighted. */
@Composable
internal fun Choices(options: List<Int>, value: Int, label: (Int) -> String, pick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Options are split into rows of three, so seven options give rows of 3, 3 and 1.
        for (row in options.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (option in row) {
                    // Selection is by equality with `value`, so if `value` is not among the
                    // options no box is highlighted.
                    val selected = option == value
                    Box(
                        Modifier
                            .border(2.dp, VP.ink)
                            .background(if (selected) VP.gold else VP.card)
                            .clickable { pick(option) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) { Text(label(option), color = VP.ink, fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Black else FontWeight.Normal) }
                }
            }
        }
    }
}

/** Show a settings change at once and store it off the main thread. */
internal fun saveSettings(
    scope: CoroutineScope,
    current: MutableState<BackupSettings>,
    runner: BackupRunner,
    next: BackupSettings
) {
    // The state is set first so the panel shows the new choice at once, while the write to storage
    // runs on the IO dispatcher.
    current.value = next
    scope.launch(Dispatchers.IO) { runner.saveSettings(next) }
}
