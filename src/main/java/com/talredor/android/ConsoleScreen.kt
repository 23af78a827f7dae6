/*
 * Renders a console view of a text log, with a field and shortcut buttons that send commands back
 * through callbacks. The caller owns the log and the alive flag, and this composable keeps only
 * the typed text and the scroll position. New lines scroll the list to its end only while the user
 * is already near the bottom. Every way of sending is disabled while alive is false. Typed
 * commands are trimmed and lose one leading slash before reaching onSend, while the shortcut
 * buttons pass their fixed words unchanged.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConsoleScreen(
    log: List<String>,
    alive: Boolean,
    onSend: (String) -> Unit,
    onBack: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Holds the text being typed across recompositions and is cleared after each successful send.
    var input by remember { mutableStateOf("") }

    // True when the last visible item is within one of the final index. For example, with 40 items
    // and index 38 showing it counts as at bottom, which gives slack for a partly hidden last
    // line. With an empty log the placeholder makes one item, so 0 >= -1 holds.
    val atBottom by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 2
        }
    }
    // Keyed on size, so it re-runs whenever lines are added or removed. It skips scrolling while
    // the user has scrolled up, so reading older output is not interrupted.
    LaunchedEffect(log.size) {
        if (log.isNotEmpty() && atBottom) listState.scrollToItem(log.size - 1)
    }
    // Runs once on entry and jumps to the newest line regardless of atBottom.
    LaunchedEffect(Unit) { if (log.isNotEmpty()) listState.scrollToItem(log.size - 1) }

    // Shared by the keyboard Send action and the SEND button. The guard is needed here because the
    // IME action still fires on blank input. For example, "  /op name " becomes "op name", and
    // only one leading slash is removed.
    fun send() {
        if (input.isNotBlank() && alive) {
            onSend(input.trim().removePrefix("/"))
            input = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CONSOLE",
                modifier = Modifier.weight(1f),
                fontSize = 30.sp, fontWeight = FontWeight.Black, color = VP.ink,
            )
            TextButton(onClick = onBack) { Text("DONE") }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(VP.console)
                .padding(10.dp),
        ) {
            // The placeholder takes index 0 only while the log is empty, so once lines exist the
            // log indices match the list indices that the scrollToItem(log.size - 1) calls rely
            // on.
            if (log.isEmpty()) {
                item {
                    Text("> waiting for output…", color = Color(0xFF6B7079),
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
            itemsIndexed(log) { _, line ->
                Text(
                    line,
                    color = Color(0xFFE6E0D6),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp,
                )
            }
        }
        // Quick commands
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Shortcuts send their word as-is, bypassing send()'s trimming and leaving the typed
            // input untouched. Clicks are ignored while not alive.
            listOf("list", "save-all", "tps").forEach { c ->
                Box(
                    Modifier
                        .border(2.dp, VP.ink)
                        .background(VP.card)
                        .clickable(enabled = alive) { onSend(c) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(c, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                        color = if (alive) VP.ink else VP.muted)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                enabled = alive,
                placeholder = {
                    Text(if (alive) "op YourName" else "Start the server first")
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                singleLine = true,
            )
            // Enabled only with non-blank text on a live server, which mirrors the guard inside
            // send().
            VpButton("SEND", VP.ink, enabled = alive && input.isNotBlank()) { send() }
        }
    }
}
