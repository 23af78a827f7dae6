/*
 * Builds a dark Material 3 color scheme from the VP palette, plus composables that draw panels,
 * titles, buttons, status pills and banners in that palette. VpTheme has to wrap the rest so that
 * Material components such as Button read this scheme. Its full-screen Surface also makes ink the
 * default text color. VpButton picks its fill and text colors from the container it is given, and
 * hands card-colored requests to VpGhostButton.
 */
package com.talredor.android

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only VpTheme uses this scheme. The on-colors for primary, secondary and tertiary are fixed dark
 * tints, so text placed on those bright accents stays dark.
 */
private val scheme = darkColorScheme(
    primary = VP.grass,
    onPrimary = Color(0xFF07140B),
    secondary = VP.gold,
    onSecondary = Color(0xFF1A1600),
    secondaryContainer = VP.paper2,
    onSecondaryContainer = VP.ink,
    tertiary = VP.diamond,
    onTertiary = Color(0xFF04171F),
    background = VP.paper,
    onBackground = VP.ink,
    surface = VP.card,
    onSurface = VP.ink,
    surfaceVariant = VP.paper2,
    onSurfaceVariant = VP.muted,
    error = VP.red,
    outline = VP.line,
    outlineVariant = VP.line,
)

@Composable
fun VpTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme) {
        // The Surface sets the content color to ink, so any Text below it with no explicit color
        // inherits ink.
        Surface(Modifier.fillMaxSize(), color = VP.paper, contentColor = VP.ink, content = content)
    }
}

// Flat minimal surface, generous padding, subtle border. No gradients.
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: clip comes before background so the fill follows the rounded
    // corners, and the 16dp padding sits inside the border. animateContentSize comes last, so size
    // changes of the content animate.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(VP.radius))
            .background(VP.card)
            .border(1.dp, VP.line, RoundedCornerShape(VP.radius))
            .padding(16.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun PanelTitle(text: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take all the spare width, which pushes the optional trailing
        // content to the right edge.
        Text(text, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = 0.2.sp, color = VP.ink)
        trailing()
    }
}

// Card-colored buttons render as ghost buttons; ink maps to grass, and light accents get dark text.
@Composable
fun VpButton(label: String, container: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The test compares exact Color values, so only VP.card itself takes the ghost path, and the
    // return skips the filled button.
    if (container == VP.card) { VpGhostButton(label, modifier, enabled, onClick); return }
    // For example, VP.ink becomes VP.grass, which counts as dark and gets text 0xFF07140B. VP.red
    // stays red and gets white text.
    val content = if (container == VP.ink) VP.grass else container
    val dark = content == VP.gold || content == VP.diamond || content == VP.grassDark || content == VP.grass
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(VP.radiusSm),
        colors = ButtonDefaults.buttonColors(content, if (dark) Color(0xFF07140B) else Color.White, VP.paper2, VP.muted),
        modifier = modifier.heightIn(min = 48.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The label is kept to one line and ellipsized, so a long label cannot make the button
        // taller than its 48dp minimum.
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun VpGhostButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(VP.radiusSm),
        colors = ButtonDefaults.buttonColors(VP.paper2, VP.ink, VP.paper2, VP.muted),
        modifier = modifier.heightIn(min = 48.dp).border(1.dp, VP.line, RoundedCornerShape(VP.radiusSm)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
    ) { Text(label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
}

@Composable
fun StatusPill(label: String, color: Color) {
    // A 999dp corner radius is far more than half the pill's height, so the ends are fully round.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(VP.paper2)
            .border(1.dp, VP.line, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An 8dp dot in the given color is the only part of the pill that shows the status.
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(999.dp)).background(color))
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = VP.ink, maxLines = 1)
    }
}

// Highlighted info surface on an accent background.
@Composable
fun Banner(accent: Color = VP.gold, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Unlike Panel, the banner has no border and fills with the accent color itself, gold by
    // default.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(VP.radiusSm)).background(accent)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
