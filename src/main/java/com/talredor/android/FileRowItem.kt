/*
 * Draws one file-list entry as a tappable card row inside a lazy list, showing an icon, the name,
 * and a size or child-count line. The class holds the list and the shared mutable states, and
 * invoke picks the file at the given index and passes those states to separate action objects. A
 * tap on the row goes to OpenEntry with the directory, message and editing states. Zip files also
 * get an unzip button wired to ImportArchive, and every row gets a delete button wired to
 * ShowDeleteConfirm with confirmDeleteState.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

/* Row for one file in the file list: icon + name + size, with zip and delete actions. */
class FileRowItem(
    private val items: List<File>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val dirState: MutableState<File>,
    private val msgState: MutableState<String>,
    private val editingState: MutableState<TextFile.Doc?>,
    private val workingState: MutableState<Boolean>,
    private val tickState: MutableIntState,
    private val confirmDeleteState: MutableState<File?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, because the list is indexed directly with
        // no check.
        val f = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Card)
                .border(1.dp, VP.line, RoundedCornerShape(10.dp))
                .clickable(onClick = OpenEntry(f, dirState, coroutineScope, msgState, editingState))
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One of two icon glyphs, chosen by whether the entry is a directory.
            Text(
                if (f.isDirectory) "\uD83D\uDCC1" else "\uD83D\uDCC4",
                modifier = Modifier.padding(end = 10.dp),
                fontSize = 20.sp
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(f.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Directories show a child count and files show their formatted byte length. If
                // listFiles returns null, for example on an unreadable folder, the count falls
                // back to 0 and reads as "0 items". Only n == 1 uses the singular text.
                val size = if (f.isDirectory) {
                    val n = f.listFiles()?.size ?: 0
                    if (n == 1) t("1 item") else t("{n} items", "n" to n)
                } else {
                    human(f.length())
                }
                Text(size, color = Muted, fontSize = 12.sp)
            }
            // Matches regular files only, with a case-insensitive suffix, so "World.ZIP" qualifies
            // but a directory named "x.zip" does not.
            if (f.isFile && f.name.endsWith(".zip", ignoreCase = true)) {
                // The button is disabled while workingState is true, so another import cannot be
                // launched during work in progress.
                TextButton(
                    onClick = ImportArchive(f, coroutineScope, dirState, workingState, msgState, tickState),
                    enabled = !workingState.value
                ) { Text(t("UNZIP")) }
            }
            TextButton(onClick = ShowDeleteConfirm(f, confirmDeleteState)) { Text(t("DELETE"), color = Red) }
        }
    }
}
