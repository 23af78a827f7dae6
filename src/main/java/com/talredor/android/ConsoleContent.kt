/*
 * Renders the console panel: a title bar whose Close button writes "main" into the shared screen
 * state, then a dark box listing the newest log lines in monospace. Both arguments are
 * MutableState, so any write to the log or screen elsewhere recomposes this panel. The box keeps a
 * minimum height so an empty log still shows a visible area.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ConsoleContent(screen: MutableState<String>, log: MutableState<List<String>>) {
    // Close only changes the screen value; nothing here hides the panel itself.
    PanelTitle("CONSOLE", trailing = {
        DarkButton("Close") { screen.value = "main" }
    })
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VP.console)
            .padding(10.dp)
            .heightIn(min = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The placeholder appears only for an empty log.
        if (log.value.isEmpty()) Text("No output yet.", color = Color(0xFF8F8A82), fontSize = 12.sp)
        // Shows at most six entries; a ten-line log shows its entries at indices 4 to 9.
        log.value.takeLast(6).forEach {
            // Long entries are clipped after two lines.
            Text(
                it,
                color = Color(0xFFE6E0D6),
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 13.sp,
                maxLines = 2
            )
        }
    }
}
