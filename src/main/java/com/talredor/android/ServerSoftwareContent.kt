/*
 * Draws a picker for "paper" or "fabric", a chip row of versions, and a hint to install when the
 * choice differs from what is installed. All state belongs to the caller; the picker and chips
 * write into it and mirror choices into prefs. Changing the type clears the picked version in
 * state and prefs, so a version chosen for one software is never kept for the other.
 */
package com.talredor.android

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Switch server software (Paper / Fabric) and version; notes that the world is kept
// but plugins and mods don't carry over.
@Composable
internal fun AnimatedVisibilityScope.ServerSoftwareContent(
    prefs: Prefs, typeState: MutableState<String>, pickVersionState: MutableState<String>,
    versionsState: MutableState<List<String>>, versionState: MutableState<String>,
    installedTypeState: MutableState<String>, installedState: MutableState<Boolean>,
) {
    // Property delegates let the click lambdas write straight into caller-owned state; the last
    // four values are only read here.
    var type by typeState
    var pickVersion by pickVersionState
    val versions by versionsState
    val version by versionState
    val installedType by installedTypeState
    val installed by installedState
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Server software", color = VP.muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair holds the stored value first, then its label; a click on the already
            // selected value does nothing.
            listOf("paper" to "Paper · plugins", "fabric" to "Fabric · mods").forEach { (value, label) ->
                Box(
                    Modifier.border(2.dp, VP.ink).background(if (type == value) VP.gold else VP.card)
                        .clickable { if (type != value) { type = value; prefs.type = value; prefs.version = ""; pickVersion = "" } }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) { Text(label, color = VP.ink, fontSize = 13.sp, fontWeight = if (type == value) FontWeight.Black else FontWeight.Normal) }
            }
        }
        // The chip row below is still drawn while the list is empty.
        if (versions.isEmpty()) Text("Loading versions…", color = VP.muted, fontSize = 13.sp)
        FlowRowChips(versions, pickVersion) { picked -> pickVersion = picked; prefs.version = picked }
        // Shows the hint if a non-empty pick differs from the current version (pick "1.21",
        // version "1.20"), or if the type differs while something is installed.
        if ((pickVersion.isNotEmpty() && pickVersion != version) ||
            (type != installedType && installed)
        ) {
            // "paper" becomes "Paper".
            val typeLabel = type.replaceFirstChar { it.uppercase() }
            val verLabel = pickVersion.ifEmpty { t("(latest)") }
            // The note about keeping the world is added only for a type change, not for a
            // version-only change.
            Text(
                t("Tap UPDATE / REPAIR to install {type} {version}.", "type" to typeLabel, "version" to verLabel) +
                    (if (type != installedType && installed) " " + t("Your world is kept; plugins and mods don't carry over.") else ""),
                color = VP.ink, fontSize = 13.sp,
            )
        }
    }
}
