/*
 * Draws one search result as a card row and installs it when its button is tapped. The row shows
 * the hit's details, plus a progress line while this hit is the busy one and a size warning while
 * it awaits confirmation. The busy id, the confirmation id and the warning text are held by the
 * caller and changed only through the callbacks, so rows sharing them install one at a time. A tap
 * marks the hit busy and installs on the IO dispatcher. It then refreshes and notes success, asks
 * for confirmation of a big download, or notes the failure.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One search hit: icon, title, author and downloads, and its INSTALL button. */
@Composable
internal fun HitRow(
    hit: Modrinth.Hit, installed: List<Modrinth.Addon>, prefs: Prefs, net: DataMeter.Net, scope: CoroutineScope,
    files: Files, type: String, mc: String, busy: String?, onBusy: (String?) -> Unit,
    confirmId: String?, onConfirmId: (String?) -> Unit, confirmText: String, onConfirmText: (String) -> Unit,
    onNote: (String) -> Unit, onChanged: () -> Unit,
) {
    // The hit counts as installed when any installed addon has the same id.
    val h = hit; val got = installed.any { it.id == h.id }
    // Progress text is local to this row: it is cleared on each tap, set by the install callback,
    // and shown only while this hit is busy.
    var progress by remember { mutableStateOf("") }
    // Gives the button label a state that always reads the latest busy value.
    val working = rememberUpdatedState(busy)
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Card)
        .border(1.dp, VP.line, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // On a metered network no icon is passed, instead of the hit's own icon.
        Icon(if (net.metered) null else h.icon)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(h.title, color = Ink, fontWeight = FontWeight.Black, fontSize = 15.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(t("{author} · {count} downloads","author" to h.author,"count" to compact(h.downloads)), color = Muted, fontSize = 11.sp)
            Text(h.desc, color = Ink, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (busy == h.id)
                Text(progress, color = Muted, fontSize = 11.sp)
            if (confirmId == h.id) Text(confirmText, color = VP.gold, fontSize = 12.sp)
        }
        // Any busy install, not just this one, disables the button, as does an item that is
        // already installed.
        val enabled = busy == null && !got
        Button(onClick = {
            // A second tap on the same item goes ahead despite the size warning.
            val confirmed = confirmId == h.id
            onBusy(h.id); progress = ""; onConfirmId(null)
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // The size guard receives the title and byte count and stops the install
                        // by throwing.
                        Modrinth.install(files, h.id, h.title, type, mc, sizeGuard = { title, bytes ->
                            when (DataLogic.downloadCheck(prefs.dataLimitMb, net.metered)) {
                                // `error` throws IllegalStateException, so its message reaches the
                                // failure note below as the detail.
                                DataLogic.DownloadCheck.BLOCKED -> error(t("On mobile data, and TalreDor is set to Wi‑Fi only: connect to Wi‑Fi to install."))
                                DataLogic.DownloadCheck.ASK ->
                                    if (!confirmed && bytes > DataLogic.BIG_DOWNLOAD_MB * DataLogic.MB) throw BigDownload(title, bytes)
                                DataLogic.DownloadCheck.OK -> Unit
                            }
                        }) { progress = it }
                    }
                    // The caller is told to refresh only after the install has returned without
                    // throwing.
                    onChanged()
                    onNote(t("Added."))
                } catch (e: BigDownload) {
                    // This marks the hit as awaiting confirmation, and the exception's message
                    // becomes the warning shown under its description.
                    onConfirmId(h.id)
                    onConfirmText(e.message ?: "")
                } catch (e: Exception) {
                    // Cancellation is rethrown so the scope's cancellation goes on instead of
                    // being reported as a failed install.
                    if (e is CancellationException) throw e
                    onNote(t("Couldn't add {title}: {detail}", "title" to h.title, "detail" to e.message))
                }
                // The busy marker is cleared after success, after a confirmation request, or after
                // a reported failure.
                onBusy(null)
            }
        },
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, VP.line, RoundedCornerShape(10.dp)),
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (got) VP.paper2 else Grass,
                contentColor = Color.White),
        ) { with(InstallButtonLabel(got, h, working)) { invoke() } }
    }
}
