package com.talredor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.RandomAccessFile

@Composable
private fun FlowRowChips(options: List<String>, value: String, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three chips per row, so the last row may hold fewer.
        options.chunked(3).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEach { o ->
                    val sel = o == value
                    Box(
                        Modifier
                            .border(2.dp, VP.ink)
                            .background(if (sel) VP.gold else VP.card)
                            .clickable { onPick(o) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(o, fontSize = 13.sp, color = VP.ink, fontWeight = if (sel) FontWeight.Black else FontWeight.Normal)
                    }
                }
            }
        }
    }
}

private fun copy(ctx: Context, text: String) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    cm.setPrimaryClip(ClipData.newPlainText("TalreDor address", text))
}

private fun share(ctx: Context, message: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, message)
    ctx.startActivity(
        Intent.createChooser(send, t("Share server address"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Reads new, color-stripped lines from [path] starting at byte [from]; returns them with the next offset. */
private fun tail(
    path: String,
    from: Long,
): Pair<List<String>, Long> {
    val f = File(path)
    if (!f.isFile) return emptyList<String>() to 0L
    val len = f.length()
    // If the file is now shorter than the saved offset, reading restarts from byte 0.
    val start = if (len < from) 0L else from
    // read at most the last 256000 bytes per call
    val readFrom = if (len - start > 256_000) len - 256_000 else start
    if (len == readFrom) return emptyList<String>() to readFrom
    RandomAccessFile(f, "r").use { raf ->
        raf.seek(readFrom)
        // The window is at most 256,000 bytes, so the toInt conversion fits.
        val buf = ByteArray((len - readFrom).toInt())
        raf.readFully(buf)
        // cut at the last complete line so a partial tail is left for the next call
        val text = String(buf, Charsets.UTF_8)
        val cut = text.lastIndexOf('\n')
        // With no newline yet, the offset stays put and the partial line is read again next call.
        if (cut < 0) return emptyList<String>() to readFrom
        val lines =
            text.substring(0, cut).split('\n').map { it.replace(Regex("\u001B\\[[;\\d]*m"), "") }
        // The offset moves to just past the last newline.
        val consumed = text.substring(0, cut + 1).toByteArray(Charsets.UTF_8).size
        return lines to readFrom + consumed
    }
}
