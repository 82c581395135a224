/*
 * Fixed dark palette of named colours plus a lookup that picks a colour from a pitch's interval
 * above the chord root.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.graphics.Color

object HarmonettaColors {
    val background = Color.Black
    val panel = Color(0xFF101316)
    val elevatedPanel = Color(0xFF16191C)
    val text = Color(0xFFF6F7F2)
    val secondary = Color.White.copy(alpha = 0.58f)
    val hairline = Color.White.copy(alpha = 0.14f)
    val brass = Color(0xFFE0B866)
    val copper = Color(0xFFE87330)
    val ivory = Color(0xFFE8E6D1)
    val moss = Color(0xFF78BA8C)

    /**
     * Interval 0 gives Copper, 3 or 4 Brass, 6–8 Ivory, anything else Moss; a pitch four semitones
     * above the root yields 4, so Brass.
     */
    fun roleColor(interval: Int): Color = when (interval) {
        0 -> copper
        3, 4 -> brass
        6, 7, 8 -> ivory
        else -> moss
    }
}
