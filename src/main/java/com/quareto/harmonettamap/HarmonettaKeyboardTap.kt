/*
 * Builds a tap handler that rebuilds metrics from the current size on each tap. A tap within 58%
 * of cornerHitSize of the nearest corner centre selects that corner. Otherwise, it selects the
 * nearest key if the tap lies within 78% of the key radius. Taps that hit neither are ignored.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private fun harmonettaKeyboardTap(
    scope: PointerInputScope,
    onCornerTap: (CornerGroup) -> Unit,
    onKeyTap: (HarmonettaKey) -> Unit
): (Offset) -> Unit = { tap ->
    val metrics = KeyboardMetrics(scope.size.width.toFloat(), scope.size.height.toFloat(), scope.density)
    val corner = HarmonettaLayout.corners.minByOrNull { distance(metrics.point(it.center), tap) }
    if (corner != null && distance(metrics.point(corner.center), tap) <= metrics.cornerHitSize * 0.58f) {
        onCornerTap(corner)
    } else {
        val key = HarmonettaLayout.keys.minByOrNull { distance(metrics.point(it.point), tap) }
        if (key != null && distance(metrics.point(key.point), tap) <= metrics.radius * 0.78f) {
            onKeyTap(key)
        }
    }
}
