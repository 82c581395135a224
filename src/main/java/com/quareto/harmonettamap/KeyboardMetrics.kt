/*
 * Scales the key lattice into canvas pixels, centred in the given size, for drawing and hit tests.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.geometry.Offset
import kotlin.math.min

class KeyboardMetrics(width: Float, height: Float, @Suppress("UNUSED_PARAMETER") density: Float) {
    /** Pixels per layout unit: the 0–6 row width plus a margin, or the lattice height, whichever is tighter. */
    private val scale = min(width / 7.05f, height / HarmonettaLayout.logicalHeight)
    private val originX = (width - 6f * scale) / 2f
    private val originY = (height - (HarmonettaLayout.logicalHeight - 1.05f) * scale) / 2f

    /** Half the side of a key's hexagon box, and the key hit radius. */
    val radius: Float = scale * 0.5f

    /** Diameter of a junction's tap disc; a junction lies 0.577 units from each of its keys. */
    val cornerHitSize: Float = scale * 0.33f

    fun point(p: Vec2): Offset = Offset(originX + p.x * scale, originY + p.y * scale)
}
