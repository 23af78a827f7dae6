/*
 * Holds the app's shared Compose colours and corner radii as constants in one object, giving the
 * UI a single palette.
 */
package com.talredor.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colour palette and corner radii. */
object VP {
    val paper = Color(0xFF181A1B)
    val paper2 = Color(0xFF252829)
    val card = Color(0xFF202324)
    val ink = Color(0xFFF4F4F5)
    /**
     * Colours are ARGB, so the leading 0x22 gives this white an alpha of 34 out of 255, a faint
     * translucent tint.
     */
    val line = Color(0x22FFFFFF)
    val muted = Color(0xFFA1AAA7)
    val red = Color(0xFFEF4444)

    val grass = Color(0xFF22C55E)
    val grassDark = Color(0xFF4ADE80)
    val gold = Color(0xFFFACC15)
    val diamond = Color(0xFF38BDF8)
    val console = Color(0xFF15181A)
    val onGold = Color(0xFF1A1600)

    val radius = 16.dp
    val radiusSm = 10.dp
}
