/*
 * Composable text for one hit's install button, picked from a done flag and shared state holding
 * the id being installed.
 */
package com.talredor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Each hit shows "INSTALL" until added, "…" while it is being installed, then "INSTALLED". */
internal class InstallButtonLabel(private val done: Boolean, private val hit: Modrinth.Hit, private val working: State<String?>) {
    @Composable
    operator fun RowScope.invoke() {
        // done takes priority; a null working id, or another hit's id, gives INSTALL.
        val label = if (done) "INSTALLED" else if (working.value == hit.id) "…" else "INSTALL"
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}
