/*
 * Builds a Compose outline for a hexagonal key base whose every point is a fraction of the given
 * size, so one object fits any key dimensions. The path runs clockwise from the top tip and
 * mirrors about the vertical centre line.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Hexagonal key base outline with rounded corners, pointed at top and bottom. */
object HarmonettaKeyBaseShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val width = size.width
        val height = size.height
        val shape = Path().apply {
            moveTo(width * 0.47f, height * 0.025f)
            // For a 100×200 size this curve goes from (47, 5) via control (50, 0) to (53, 5),
            // peaking at y = 2.5, so the tip is rounded and never touches the top edge.
            quadraticBezierTo(width * 0.50f, 0f, width * 0.53f, height * 0.025f)
            lineTo(width * 0.88f, height * 0.23f)
            quadraticBezierTo(width * 0.92f, height * 0.25f, width * 0.92f, height * 0.3f)
            // Straight sides span 30% to 70% of the height, inset 8% from each edge.
            lineTo(width * 0.92f, height * 0.7f)
            quadraticBezierTo(width * 0.92f, height * 0.75f, width * 0.88f, height * 0.77f)
            lineTo(width * 0.53f, height * 0.975f)
            quadraticBezierTo(width * 0.50f, height, width * 0.47f, height * 0.975f)
            lineTo(width * 0.12f, height * 0.77f)
            quadraticBezierTo(width * 0.08f, height * 0.75f, width * 0.08f, height * 0.7f)
            lineTo(width * 0.08f, height * 0.3f)
            quadraticBezierTo(width * 0.08f, height * 0.25f, width * 0.12f, height * 0.23f)
            close()
        }
        // A generic outline is needed because the path is neither a rectangle nor a rounded
        // rectangle.
        return Outline.Generic(shape)
    }
}
