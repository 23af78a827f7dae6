/*
 * Renders the automatic-backup settings. A switch sets auto, and while auto is on, two choice rows
 * set the interval in minutes and how many automatic backups to keep. Every change copies the
 * current BackupSettings with one field replaced and passes it to saveSettings with the scope and
 * runner. The panel reads only settings.value to draw itself.
 */
package com.talredor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** The automatic-backup panel of the backups screen. */
@Composable
fun ColumnScope.BackupSettingsPanel(
    scope: CoroutineScope,
    runner: BackupRunner,
    settings: MutableState<BackupSettings>,
) {
    PanelTitle("AUTOMATIC BACKUPS")

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Back up automatically", modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(
            checked = settings.value.auto,
            onCheckedChange = { saveSettings(scope, settings, runner, settings.value.copy(auto = it)) },
        )
    }

    // The interval and keep rows are composed only while auto is on; turning it off hides them,
    // but the copy leaves intervalMin and keep as they were.
    if (settings.value.auto) {
        Text("Back up every", color = VP.muted, fontSize = 12.sp)
        // Keep the stored value selectable even if it is not one of the presets.
        val intervals = (BackupSettings.INTERVALS + settings.value.intervalMin).distinct().sorted()
        Choices(
            options = intervals,
            value = settings.value.intervalMin,
            label = { BackupsLogic.interval(it) },
            pick = { saveSettings(scope, settings, runner, settings.value.copy(intervalMin = it)) },
        )

        Text("Keep the newest automatic backups", color = VP.muted, fontSize = 12.sp)
        // Same merge as the intervals: with presets 3, 5, 10 and a stored 7, the options become 3,
        // 5, 7, 10, while a stored 5 adds no duplicate.
        val keeps = (BackupSettings.KEEPS + settings.value.keep).distinct().sorted()
        Choices(
            options = keeps,
            value = settings.value.keep,
            label = { it.toString() },
            pick = { saveSettings(scope, settings, runner, settings.value.copy(keep = it)) },
        )
    }

    // This note is shown whether or not auto is on.
    Text(
        "A backup is only made when something in the world changed, and one more is made when you stop the server. " +
            "Backups you make yourself are never deleted.",
        color = VP.muted,
        fontSize = 12.sp,
    )
}
