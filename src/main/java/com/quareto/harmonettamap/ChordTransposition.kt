/*
 * Extensions that classify a chord for corner transposition and move it onto a corner's root while
 * keeping its quality.
 */
package com.quareto.harmonettamap

fun ChordSelection.transpositionCornerKind(): CornerKind? = when {
    // The major test runs first, so a quality holding both triads maps to MAJOR_BASE.
    quality.normalizedIntervals.containsAll(setOf(0, 4, 7)) -> CornerKind.MAJOR_BASE
    quality.normalizedIntervals.containsAll(setOf(0, 3, 7)) -> CornerKind.MINOR_RAISED
    else -> null
}

fun ChordSelection.transposedUsing(corner: CornerGroup): ChordSelection =
    copy(root = corner.root)
