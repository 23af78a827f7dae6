package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.BrowseItem(
    items: List<Modrinth.Hit>, installed: List<Modrinth.Addon>, index: Int,
    prefs: Prefs, net: State<Net>, scope: CoroutineScope,
    files: Files, type: String, mc: String,
    working: MutableState<String?>, progress: MutableState<String>,
    note: MutableState<String?>, bigOk: MutableState<String?>,
    installedTick: MutableIntState, changed: MutableState<Boolean>,
) {
    // Installed status is matched by project id, so a listed item counts as added even if it came
    // from another source.
    val h = items[index]; val got = installed.any { it.id == h.id }
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Card)
        .border(1.dp, VP.line, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // On a metered connection no icon is passed, only the placeholder.
        Icon(if (net.value.metered) null else h.icon)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(h.title, color = Ink, fontWeight = FontWeight.Black, fontSize = 15.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(t("{author} · {count} downloads","author" to h.author,"count" to compact(h.downloads)), color = Muted, fontSize = 11.sp)
            Text(h.desc, color = Ink, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (working.value == h.id)
                Text(progress.value, color = Muted, fontSize = 11.sp)
        }
        // One shared working id disables every Add button in the list while any single add runs.
        val busy = working.value; val enabled = busy == null && !got
        Button(onClick = {
            working.value = h.id; progress.value = ""
            scope.launch {
                // With no feed the size is 0 MB, so neither size warning can trigger.
                val want = prefs.feed()?.downMb ?: 0L
                val situation = net.value
                // The saved-limit check wins: 600 MB with large files disallowed shows that
                // message even when metered.
                val block = if (!situation.allowLarge && want > 500) t("This file is larger than your saved limit.")
                       else if (situation.metered && want > 100) t("This file is large and you don't have an unmetered connection.")
                       else null
                // Only the last warned item is remembered, so warning a different item resets the
                // override.
                if (block == null || bigOk.value == h.id) {
                    // An empty version string means any Minecraft version.
                    val got = Modrinth.pick(Modrinth.versions(h.id), type,
                        mc.ifEmpty { null })
                    if (got == null) {
                        note.value = t("This build of Minecraft isn't supported for this yet.")
                        working.value = null
                        return@launch
                    }
                    runCatching {
                        ModrinthSync.include(prefs, h, got, files, type,
                            if (type == "mods") mc.ifEmpty { null } else null) {
                            // Integer division rounds down, e.g. 5,500,000 bytes shows "5 MB".
                            progress.value = "${it / 1024 / 1024} MB"
                        }
                        // Bumping the tick makes readers of the installed list recompose.
                        installedTick.intValue++
                        changed.value = true
                        note.value = t("Added.")
                        working.value = null
                    }.onFailure {
                        note.value = reason(it, REASON_ADD, h.title)
                        // Every path clears working, otherwise all buttons would stay disabled.
                        working.value = null
                    }
                } else {
                    // A second tap on the same item goes ahead despite the size warning.
                    bigOk.value = h.id
                    note.value = block
                    working.value = null
                }
            }
        },
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, VP.line, RoundedCornerShape(10.dp)),
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (got) VP.paper2 else Grass,
                contentColor = Color.White),
        ) { BrowseButtonLabel(got, h, working) }
    }
}

@Composable
private fun BrowseButtonLabel(got: Boolean, h: Modrinth.Hit, working: MutableState<String?>) = Text(
    when { got -> t("Added")
           // The spinner shows only on the item being added.
           working.value==h.id -> "⟳"
           else -> t("Add") },
    fontSize = 12.sp, fontWeight = FontWeight.Black)
