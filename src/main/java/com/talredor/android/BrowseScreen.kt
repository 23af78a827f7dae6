/*
 * Builds the Compose screen for searching Modrinth and managing what is installed for the server's
 * type and version. BrowseScreen keeps its search state as remembered MutableState holders and
 * passes those same holders to the top-level load function and to LoadMoreItem, which write the
 * results back into them. A LaunchedEffect keyed on the query text and the any-version box reruns
 * a first-page load after a short pause. The installed list is read again whenever refreshTick
 * changes, and the restart banner appears once any row reports a change. Icon draws each result's
 * picture, and compact shortens download counts.
 */
package com.talredor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Paper = VP.paper
private val Gold = VP.gold

/** A square tile for a mod or plugin, showing its icon once it has loaded. */
@Composable
internal fun Icon(url: String?) {
    // produceState remembers its value without keys and only restarts the producer when url
    // changes, so the previous bitmap stays on screen until the new one arrives.
    val icon by
        produceState<ImageBitmap?>(
            null,
            url,
        ) {
            // A null url sets the value to null, which leaves the tile empty.
            value = url?.let { Icons.get(it) }
        }

    // The tile is always 56 dp, so rows line up whether or not an icon has loaded; the background
    // and border show through while it is empty.
    Box(
        Modifier.size(56.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(VP.paper2)
            .border(1.dp, VP.line, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop fills the square, trimming the edges of icons that are not square.
        icon?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// Fetches one page of results; offset 0 replaces the list, anything else appends to it.
internal suspend fun load(
    loading: MutableState<Boolean>, error: MutableState<String>, type: String, version: String,
    query: MutableState<String>, anyVersion: MutableState<Boolean>, hits: MutableState<List<Modrinth.Hit>>,
    more: MutableState<Boolean>, offset: Int,
) {
    // The flag is raised and the old error cleared before the request, so the screen shows
    // "Loading…" rather than a stale message.
    loading.value = true
    error.value = ""
    try {
        val page =
            withContext(Dispatchers.IO) { Modrinth.search(type, version, query.value, anyVersion.value, offset) }
        // For example, offset 20 with 40 hits already shown gives 40 plus the new page, while
        // offset 0 drops the old list.
        hits.value = if (offset == 0) page else hits.value + page
        // A page of 20 or more leaves "load more" available, and a shorter page such as 13 ends
        // paging.
        more.value = page.size >= 20
    } catch (e: Exception) {
        // Cancellation is rethrown so a superseded search simply stops; this skips the reset
        // below, and the next load sets the flag again.
        if (e is CancellationException) throw e
        // On failure, hits and more keep their earlier values, so rows already shown stay visible
        // under the message.
        error.value = t("Couldn't reach Modrinth: {detail}", "detail" to e.message)
    }
    // Reached after a success or an ordinary failure, never after cancellation.
    loading.value = false
}

/** Short download counts: 1.2M, 12K, 873. */
internal fun compact(n: Long): String =
    when {
        // Uses the default locale, e.g. 1_234_567 gives "1.2M", though some locales print "1,2M".
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        // Rounds to the nearest thousand, e.g. 12_345 gives "12K" and 1_500 gives "2K".
        n >= 1_000 -> "%.0fK".format(n / 1_000.0)
        else -> n.toString()
    }

/**
 * Shows the browse and installed tabs. When running is true, the banner offers a restart through
 * onRestart; otherwise it only asks the user to start the server, and onBack leaves the screen.
 */
@Composable
fun BrowseScreen(files: Files, running: Boolean, onBack: () -> Unit, onRestart: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // Re-reads whenever the connection changes.
    val net by DataMeter.net.collectAsStateWithLifecycle()
    // Shared by every result row and set through onBusy, so all rows see the same value.
    var busy by remember { mutableStateOf<String?>(null) }
    val type = files.type
    val version = files.version
    val noun = Modrinth.noun(type)

    var tab by remember { mutableStateOf("browse") } // "browse" | "installed"
    // Each value is kept both as a holder, for passing to load and LoadMoreItem, and as a
    // delegated local for reading in the UI.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    val anyVersionState = remember { mutableStateOf(false) }
    var anyVersion by anyVersionState
    val hitsState = remember { mutableStateOf<List<Modrinth.Hit>>(emptyList()) }
    val hits by hitsState
    val moreState = remember { mutableStateOf(false) }
    val more by moreState
    // This takes only an offset and fills in every holder; it resolves to the top-level load
    // because that overload has nine parameters.
    suspend fun load(offset: Int): Unit = load(loadingState, errorState, type, version, queryState, anyVersionState, hitsState, moreState, offset)

    val refreshTickState = remember { mutableIntStateOf(0) }
    var refreshTick by refreshTickState
    // Modrinth.installed runs during composition, and only when refreshTick changes.
    val installed = remember(refreshTick) { Modrinth.installed(files) }

    // Kept here rather than in each row, so the confirmation state is shared by all rows.
    var confirmId by remember { mutableStateOf<String?>(null) }
    var confirmText by remember { mutableStateOf("") }

    // Asks for a (re)start once something has changed.
    val restartNagState = remember { mutableStateOf(false) }
    var restartNagVisible by restartNagState

    // Set by the restart button and by rows through onNote, and shown while it is not empty.
    var restartedNote by remember { mutableStateOf("") }

    // Debounced search; the pause is longer on a metered network.
    LaunchedEffect(query, anyVersion) {
        // An empty query, including the first composition, loads at once. Typing "sodium" on Wi‑Fi
        // waits 400 ms after the last key, because each key changes the effect's key and cancels
        // the pending delay.
        delay(if (query.isEmpty()) 0L else if (DataMeter.net.value.metered) 900L else 400L)
        // Always offset 0, so a changed query or box replaces the list instead of appending to it.
        load(0)
    }

    Column(
        Modifier.fillMaxSize().background(Paper).systemBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                noun.uppercase(),
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                color = Ink,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onBack) { Text(t("Back")) }
        }
        Text(
            t(
                "From Modrinth · {type} {version}",
                "type" to type.replaceFirstChar { it.uppercase() },
                "version" to version,
            ),
            color = Muted,
            fontSize = 13.sp,
        )

        // A dataLimitMb of -1 picks the Wi‑Fi-only warning; any other value picks the saving-data
        // note.
        if (net.metered) {
            Text(
                if (prefs.dataLimitMb == -1)
                    "On mobile data, and TalreDor is set to Wi‑Fi only: connect to Wi‑Fi to install."
                else "On mobile data: pictures are hidden to save data, and big downloads ask first.",
                color = Ink,
                fontSize = 12.sp,
            )
        }

        TabRow(
            selectedTabIndex = if (tab == "browse") 0 else 1,
            containerColor = Paper,
            contentColor = Ink,
        ) {
            Tab(
                selected = tab == "browse",
                onClick = { tab = "browse" },
                text = { Text(t("Browse")) },
            )
            // The count updates whenever refreshTick causes the installed list to be read again.
            Tab(
                selected = tab != "browse",
                onClick = { tab = "installed" },
                text = { Text(t("Installed ({n})", "n" to installed.size.toString())) },
            )
        }

        // Once shown, the banner stays until the restart button hides it; when the server is not
        // running, no button appears.
        if (restartNagVisible) {
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Gold)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (running) "Restart the server to load your changes."
                    else "Start the server to load your changes.",
                    color = VP.onGold,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                if (running) {
                    // Clears the banner and sets the note in the same click as the restart call.
                    TextButton(
                        onClick = {
                            onRestart()
                            restartNagVisible = false
                            restartedNote = "Restarting…"
                        }
                    ) { Text(t("Restart now")) }
                }
            }
        }

        if (restartedNote.isNotEmpty()) {
            Text(restartedNote, color = Ink, fontSize = 13.sp)
        }

        if (tab == "browse") {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(t("Search {noun}", "noun" to noun)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                modifier = Modifier.fillMaxWidth(),
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticking or clearing the box also restarts the search from offset 0.
                Checkbox(checked = anyVersion, onCheckedChange = { anyVersion = it })
                Text(t("Show {noun} for any Minecraft version", "noun" to noun), fontSize = 13.sp)
            }

            if (error.isNotEmpty()) Text(error, color = Red, fontSize = 13.sp)
            // Appears only while the list is empty, so loading another page shows no second
            // "Loading…".
            if (loading && hits.isEmpty()) Text("Loading…", color = Muted)
            // Shown only after a load has finished with no results and no error.
            if (!loading && hits.isEmpty() && error.isEmpty()) {
                Text(
                    if (anyVersion) "Nothing found."
                    else
                        t(
                            "Nothing found for Minecraft {version}. Tick the box above to see all versions.",
                            "version" to version,
                        ),
                    color = Muted,
                    fontSize = 13.sp,
                )
            }

            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Ids must be unique across appended pages, because LazyColumn rejects duplicate
                // keys.
                items(hits, key = { it.id }) { hit ->
                    HitRow(
                        hit = hit,
                        installed = installed,
                        prefs = prefs,
                        net = net,
                        scope = scope,
                        files = files,
                        type = type,
                        mc = version,
                        busy = busy,
                        onBusy = { busy = it },
                        confirmId = confirmId,
                        onConfirmId = { confirmId = it },
                        confirmText = confirmText,
                        onConfirmText = { confirmText = it },
                        onNote = { restartedNote = it },
                        onChanged = {
                            refreshTick++
                            restartNagVisible = true
                        },
                    )
                }
                // The extra item exists only while the last page was full, and it receives the
                // same holders that load writes to.
                if (more) {
                    item {
                        with(LoadMoreItem(scope, type, version, hitsState, loadingState, errorState, queryState, anyVersionState, moreState)) { invoke() }
                    }
                }
            }
        } else {
            // The list below is still laid out even when this message shows.
            if (installed.isEmpty()) {
                Text(
                    "Nothing installed from here yet. Anything you add in Files shows up there.",
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Receives the tick and banner holders themselves, the same ones that trigger a
                // new read of the list and show the restart banner.
                val row = BrowseScreenItem(installed, files, refreshTickState, restartNagState)
                // Rows are keyed by installed id, and each row is drawn by calling row with the
                // item scope and index.
                items(installed.size, key = { installed[it].id }) { i -> row(this, i) }
            }
        }
    }
}
