/*
 * Switches the shared screen value to "console" when tapped, placing a text button inside the
 * caller's row.
 */
package com.talredor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ConsoleButton(screen: MutableState<String>) {
    TextButton(onClick = { screen.value = "console" }) { Text(t("CONSOLE")) }
}
