/*
 * Fixed dark palette of named colours plus a lookup that picks a colour from a pitch's interval
 * above the chord root.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.graphics.Color

object HarmonettaColors {
    val Background = Color.Black
    val Panel = Color(0xFF101316)
    val ElevatedPanel = Color(0xFF16191C)
    val Text = Color(0xFFF6F7F2)
    val Secondary = Color.White.copy(alpha = 0.58f)
    val Hairline = Color.White.copy(alpha = 0.14f)
    val Brass = Color(0xFFE0B866)
    val Copper = Color(0xFFE87330)
    val Ivory = Color(0xFFE8E6D1)
    val Moss = Color(0xFF78BA8C)

    /**
     * Interval 0 gives Copper, 3 or 4 Brass, 6–8 Ivory, anything else Moss; a pitch four semitones
     * above the root yields 4, so Brass.
     */
    fun roleColor(interval: Int): Color = when (interval) {
        0 -> Copper
        3, 4 -> Brass
        6, 7, 8 -> Ivory
        else -> Moss
    }
}
