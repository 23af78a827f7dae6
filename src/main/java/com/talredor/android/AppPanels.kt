package com.talredor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// The shortcuts to the screens that have no tab: settings, backups and the console.
@Composable
private fun ShortcutRow(screen: MutableState<String>, enabled: Boolean) {
    Row {
        TextButton(onClick = { screen.value = "settings" }, enabled = enabled) { Text(t("SETTINGS")) }
        TextButton(onClick = { screen.value = "backups" }, enabled = enabled) { Text(t("BACKUPS")) }
        if (enabled) ConsoleButton(screen)
    }
}

/** MORE: the installed server and its screens. */
@Composable
internal fun ColumnScope.moreServerPanel(type: State<String>, version: State<String>, installed: MutableState<Boolean>, screen: MutableState<String>) {
    PanelTitle("YOUR SERVER")
    Text(
        if (installed.value) "${type.value.replaceFirstChar { it.uppercase() }} ${version.value}" else t("Not set up yet."),
        color = VP.muted, fontSize = 13.sp,
    )
    ShortcutRow(screen, installed.value)
}

/** HOME: the server's screens, with the console's latest line. */
@Composable
internal fun ColumnScope.homeSettingsPanel(screen: MutableState<String>, log: MutableState<List<String>>) {
    PanelTitle("SERVER")
    log.value.lastOrNull()?.let {
        Text(it, color = VP.muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    ShortcutRow(screen, true)
}

@Composable
internal fun IdentityButtonLabel() = Text(t("ADDRESS BACKUP CODE"))

/** The version picker's button: opens or closes it. */
@Composable
internal fun ServerSetup(open: Boolean) = Text(if (open) t("DONE") else t("CHANGE"))

@Composable
internal fun DarkButton(label: String, onClick: () -> Unit) = VpButton(label, VP.console, onClick = onClick)

/** The manual update check's button. */
internal fun updateLabel(state: UpdateState): String = when (state) {
    is UpdateState.Checking -> t("CHECKING…")
    is UpdateState.Downloading, is UpdateState.Installing -> t("UPDATING…")
    else -> t("CHECK FOR UPDATES")
}
