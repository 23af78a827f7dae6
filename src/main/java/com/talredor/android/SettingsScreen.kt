/*
 * Renders the settings screen that edits the server's server.properties and some app preferences
 * kept in Prefs. Property edits live in an in-memory state map, seeded from DEFAULTS and then from
 * the file. Nothing reaches disk until save() validates, clamps and writes them. The performance
 * profile and auto-sleep choices instead go to Prefs on each tap. While the server runs, a save
 * can be followed by a restart through onRestart, after which the screen closes through onBack.
 */
package com.talredor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

private val Paper = VP.paper
private val Gold = VP.gold

/**
 * Numeric properties with their default, minimum and maximum; save() clamps each value into its
 * range, and the defaults are also merged into DEFAULTS below.
 */
private val INTS = listOf(
    IntField("max-players", "Max players", 10, 1, 100),
    IntField("view-distance", "View distance (chunks)", 6, 3, 32),
    IntField("simulation-distance", "Simulation distance (chunks)", 4, 3, 32),
    IntField("spawn-protection", "Spawn protection (blocks)", 16, 0, 64),
)

/**
 * Boolean properties shown as checkboxes, as pairs of key and label; their values are stored as
 * the strings "true" and "false".
 */
private val SWITCHES = listOf(
    "hardcore" to "Hardcore (one life)",
    "pvp" to "PvP",
    "white-list" to "Whitelist (only approved players)",
    "allow-flight" to "Allow flight",
)

/**
 * The full set of keys this screen edits; keys read from the file that are not listed here are
 * filtered out of the editable state.
 */
private val DEFAULTS = mapOf(
    "motd" to "A TalreDor phone server",
    "gamemode" to "survival",
    "difficulty" to "easy",
    "level-seed" to "",
    "hardcore" to "false",
    "pvp" to "true",
    "white-list" to "false",
    "allow-flight" to "false",
) + INTS.associate { it.key to it.def.toString() }

@Composable
fun SettingsScreen(files: Files, running: Boolean, onBack: () -> Unit, onRestart: () -> Unit) {
    // remember keeps the same File across recompositions, so the read below happens once each time
    // the screen is entered.
    val path = remember { File(files.server, "server.properties") }
    // Defaults go in first and file values overwrite them, so a key missing from the file shows
    // its default; a file with only pvp=false yields pvp "false" and max-players "10".
    val values = remember {
        mutableStateMapOf<String, String>().apply {
            putAll(DEFAULTS)
            putAll(ServerProps.read(path).filterKeys { it in DEFAULTS })
        }
    }
    // Last status or error message; an empty string hides the notice line.
    var notice by remember { mutableStateOf("") }

    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val device = remember { deviceOf(context) }
    var profile by remember { mutableStateOf(prefs.profile) }
    // Recomputed on every recomposition from the profile state, so picking a chip in the
    // performance panel updates the tuned-as text at once.
    val level = Tuning.resolve(profile, device)

    /// Validate, clamp and write server.properties. Returns true on success.
    fun save(): Boolean {
        // linkedMapOf keeps insertion order: numbers first, then switches, then text fields.
        val out = linkedMapOf<String, String>()
        for (f in INTS) {
            // Blank or non-numeric text falls back to the default and is then clamped. For
            // max-players "150" becomes 100 and "" becomes 10; for view-distance "2" becomes 3.
            val n = (values[f.key]?.toIntOrNull() ?: f.def).coerceIn(f.min, f.max)
            // Writing the clamped value back into the state makes the text field show what was
            // actually saved.
            values[f.key] = n.toString()
            out[f.key] = n.toString()
        }
        for ((k, _) in SWITCHES) out[k] = values[k] ?: "false"
        for (k in listOf("motd", "gamemode", "difficulty", "level-seed")) out[k] = values[k] ?: ""
        // Hardcore forces hard difficulty; reflect that in the file.
        if (out["hardcore"] == "true") out["difficulty"] = "hard"

        // An exception from the write is caught and shown as the notice, and the caller gets
        // false, so neither button shows a success message or restarts after a failed write.
        return runCatching { ServerProps.write(path, out) }
            .onFailure { notice = t("Couldn't save: {detail}", "detail" to it.message) }
            .isSuccess
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "SETTINGS", color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onBack) { Text(t("Back")) }
        }

        // An empty version shows a dash; the type gets its first letter upper-cased, so "abc" is
        // shown as "Abc".
        val mc = files.version.ifEmpty { "—" }
        val type = files.type.replaceFirstChar { it.uppercase() }
        Text("Minecraft $mc ($type)", color = Muted, fontSize = 13.sp)

        AccountsPanel(files, running, onRestart)

        Panel {
            // The callback only updates the local profile state; the panel itself stores the
            // choice in Prefs.
            DeviceProfilePanel(device, level, prefs) { profile = it }
        }

        // Sleep — stop an empty public server and wake it on a join attempt.
        var sleep by remember { mutableStateOf(prefs.sleep) }
        Panel {
            PanelTitle("AUTO-SLEEP")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sleep when nobody is playing", fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Each change rebuilds the immutable settings with copy and persists them to Prefs
                // at once, independent of the Save button.
                Switch(checked = sleep.auto, onCheckedChange = { sleep = sleep.copy(auto = it); prefs.sleep = sleep })
            }
            if (sleep.auto) {
                Text("After", color = Muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per allowed idle time; the chip equal to the stored idleMin is
                    // highlighted and drawn in bold.
                    for (minutes in SleepSettings.IDLES) {
                        val on = minutes == sleep.idleMin
                        Box(
                            Modifier
                                .border(2.dp, Ink)
                                .background(if (on) Gold else Card)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { sleep = sleep.copy(idleMin = minutes); prefs.sleep = sleep }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            // Under an hour the label is in minutes; otherwise integer division
                            // gives hours, so 60 becomes "1 hour".
                            val lbl = if (minutes < 60) "$minutes min" else "${minutes / 60} hour"
                            Text(lbl, color = Ink, fontSize = 13.sp, fontWeight = if (on) FontWeight.Black else FontWeight.Normal)
                        }
                    }
                }
            }
            Text(
                "Saves battery: the server stops while it is empty and starts again when a friend tries to join. They try again shortly after. Only while your server is public.",
                color = Muted, fontSize = 12.sp,
            )
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Card)
                .border(1.dp, VP.line, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("GAMEPLAY", color = Ink, fontWeight = FontWeight.Black)

            // Input is capped at 120 characters and newlines become spaces, so the value stays on
            // one properties line.
            OutlinedTextField(
                value = values["motd"] ?: "",
                onValueChange = { values["motd"] = it.take(120).replace("\n", " ") },
                label = { Text(t("Server name (MOTD)")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Dropdown(
                label = "Game mode", value = values["gamemode"] ?: "survival",
                options = listOf("survival", "creative", "adventure", "spectator"),
            ) { values["gamemode"] = it }

            Dropdown(
                label = "Difficulty", value = values["difficulty"] ?: "easy",
                options = listOf("peaceful", "easy", "normal", "hard"),
            ) { values["difficulty"] = it }

            // Only digits are kept, at most three of them, so the text never exceeds 999; the
            // range check waits until save().
            for (f in INTS) {
                OutlinedTextField(
                    value = values[f.key] ?: "",
                    onValueChange = { values[f.key] = it.filter { c -> c.isDigit() }.take(3) },
                    label = { Text(t("{label} · {min}–{max}", "label" to t(f.label), "min" to f.min, "max" to f.max)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The seed is capped at 64 characters, and a blank seed is saved as an empty string.
            OutlinedTextField(
                value = values["level-seed"] ?: "",
                onValueChange = { values["level-seed"] = it.take(64) },
                label = { Text(t("World seed (blank = random)")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // A box is checked only for the exact string "true"; any other stored text shows it
            // unchecked.
            for ((k, label) in SWITCHES) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = (values[k] == "true"),
                        onCheckedChange = { values[k] = it.toString() },
                    )
                    Text(label, fontSize = 14.sp)
                }
            }
        }

        if (notice.isNotEmpty()) Text(notice, color = Ink, fontSize = 13.sp)

        // The message depends on whether the server is running, because saved properties take
        // effect only on the next start.
        Button(
            onClick = { if (save()) notice = if (running) "Saved. Restart the server to apply." else "Saved." },
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, VP.line, RoundedCornerShape(10.dp)),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Grass, contentColor = Color.White),
        ) { Text(t("SAVE")) }

        // Shown only while the server runs. After a successful save it sets the notice, requests
        // the restart and then leaves the screen, in that order.
        if (running) {
            Button(
                onClick = {
                    if (save()) {
                        notice = "Saved — restarting…"
                        onRestart()
                        onBack()
                    }
                },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, VP.line, RoundedCornerShape(10.dp)),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Ink),
            ) { Text(t("SAVE & RESTART")) }
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Dropdown(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    // Open state belongs to each dropdown instance, so opening one does not affect the others.
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, color = Muted, fontSize = 12.sp)
        Box {
            OutlinedButton(
                onClick = { open = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                // The current value is shown with its first letter upper-cased, while the menu
                // items show the raw option strings.
                Text(value.replaceFirstChar { it.uppercase() }, modifier = Modifier.weight(1f), color = Ink)
                Text("▾", color = Ink)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                for (o in options) {
                    DropdownMenuItem(
                        text = { Text(o) },
                        onClick = { onPick(o); open = false },
                    )
                }
            }
        }
    }
}

/** One number in server.properties: its key, label, default and range. */
private data class IntField(val key: String, val label: String, val def: Int, val min: Int, val max: Int)

/** The performance profile: automatic from this phone, or one level picked by hand. */
@Composable
private fun ColumnScope.DeviceProfilePanel(device: Tuning.Device, level: Tuning.Level, prefs: Prefs, onProfile: (String) -> Unit) {
    PanelTitle("PERFORMANCE")
    Text(
        t("This phone: {ram} MB of memory, {cores} cores. Now tuned as: {level}.",
            "ram" to device.ramMb, "cores" to device.cores, "level" to level.label),
        color = Muted, fontSize = 13.sp,
    )
    /**
     * Chips are identified by label: "auto" comes first, then one per Tuning.Level entry in
     * declaration order.
     */
    val choices = listOf("auto" to t("Auto")) + Tuning.Level.entries.map { it.id to it.label }
    /**
     * The selected chip is the label whose id equals the stored profile; with no match, an empty
     * string selects none.
     */
    FlowRowChips(choices.map { it.second }, choices.firstOrNull { it.first == prefs.profile }?.second ?: "") { label ->
        val id = choices.first { it.second == label }.first
        // The profile is stored in Prefs before the parent is told, so the recomposition triggered
        // by onProfile reads the new value for the selected chip.
        prefs.profile = id
        onProfile(id)
    }
    Text("Applies the next time the server starts.", color = Muted, fontSize = 12.sp)
}
