/*
 * Chord groupings, each paired with the heading text displayed for it.
 */
package com.quareto.harmonettamap

enum class ChordCategory(val title: String) {
    BASIC("Triads & Added Tones"),
    SEVENTH("Sevenths"),
    EXTENDED("Extended"),
    ALTERED("Altered & Jazz")
}
