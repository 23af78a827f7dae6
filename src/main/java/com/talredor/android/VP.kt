package com.talredor.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colour palette and corner radii. */
object VP {
    val Paper = Color(0xFF181A1B)
    val Paper2 = Color(0xFF252829)
    val Card = Color(0xFF202324)
    val Ink = Color(0xFFF4F4F5)
    /**
     * White at alpha 0x22, about 13% opacity, so its shade comes from whatever lies beneath.
     */
    val Line = Color(0x22FFFFFF)
    val Muted = Color(0xFFA1AAA7)
    val Red = Color(0xFFEF4444)

    val Grass = Color(0xFF22C55E)
    val GrassDark = Color(0xFF4ADE80)
    val Gold = Color(0xFFFACC15)
    val Diamond = Color(0xFF38BDF8)
    val Console = Color(0xFF15181A)
    val OnGold = Color(0xFF1A1600)

    val Radius = 16.dp
    val RadiusSm = 10.dp
}
