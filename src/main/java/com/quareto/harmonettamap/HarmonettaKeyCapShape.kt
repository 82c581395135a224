/*
 * Builds a scalable Compose outline for a downward-pointing key cap from six quadratic curves,
 * with all points given as fractions of the size. The shape mirrors about the vertical centre line
 * and leaves roughly the top fifth empty.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Rounded, downward-pointing key cap outline drawn from quadratic curves. */
object HarmonettaKeyCapShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val width = size.width
        val height = size.height
        val shape = Path().apply {
            moveTo(width * 0.15f, height * 0.235f)
            // The top edge bows upward, its midpoint reaching 0.2075 of the height, because the
            // control point sits at 0.18.
            quadraticBezierTo(width * 0.50f, height * 0.18f, width * 0.85f, height * 0.235f)
            quadraticBezierTo(width * 0.92f, height * 0.230f, width * 0.93f, height * 0.31f)
            quadraticBezierTo(width * 0.84f, height * 0.67f, width * 0.55f, height * 0.945f)
            // The bottom tip peaks at 0.97 of the height (100 height gives 97), so it stays inside
            // the bounds.
            quadraticBezierTo(width * 0.50f, height * 0.995f, width * 0.45f, height * 0.945f)
            quadraticBezierTo(width * 0.16f, height * 0.67f, width * 0.07f, height * 0.31f)
            quadraticBezierTo(width * 0.08f, height * 0.230f, width * 0.15f, height * 0.235f)
            close()
        }
        // A generic outline carries the arbitrary curved path.
        return Outline.Generic(shape)
    }
}
