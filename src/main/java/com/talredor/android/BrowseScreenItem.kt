/*
 * Draws one addon as a rounded, bordered card in a lazy list, and the class is itself the
 * composable the list calls for each index. The index selects an addon from items, and its title
 * and dir/file path go in a text column. The remove button's handler is a RemoveAddon that
 * receives the shared Files plus the installedTick and changed states.
 */
package com.talredor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One card row of the browse list: addon title, its target path and an action button.
internal class BrowseScreenItem(
    val items: List<Modrinth.Addon>,
    val files: Files,
    val installedTick: MutableIntState,
    val changed: MutableState<Boolean>
): @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The list passes the position, which must lie in 0 until items.size, or the lookup below
     * throws IndexOutOfBoundsException.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val m = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Card)
                .border(1.dp, VP.line, RoundedCornerShape(10.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column only the width the button leaves, so a long path
            // shortens rather than pushing the button off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = m.title, color = Ink, fontWeight = FontWeight.Black)
                // For dir "mods" and file "a.jar" this shows "mods/a.jar", cut with an ellipsis to
                // one line.
                Text(
                    text = "${m.dir}/${m.file}",
                    color = Muted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // remember keyed on files and m keeps the same handler object across recompositions
            // until either key changes.
            TextButton(
                onClick = remember(files, m) { RemoveAddon(files, m, installedTick, changed) },
                content = { Text(t("REMOVE"), color = Red) }
            )
        }
    }
}
