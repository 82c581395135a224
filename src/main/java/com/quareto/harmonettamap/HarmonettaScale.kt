/*
 * Named scale holding a list of intervals and a group label, and the scales the practice screen
 * offers, listed group by group.
 */
package com.quareto.harmonettamap

data class HarmonettaScale(
    val name: String, val intervals: List<Int>,
    val group: String
) {
    companion object {
        val all = listOf(
            HarmonettaScale("Major", listOf(0, 2, 4, 5, 7, 9, 11), "Major & Minor"),
            HarmonettaScale("Natural Minor", listOf(0, 2, 3, 5, 7, 8, 10), "Major & Minor"),
            HarmonettaScale("Harmonic Minor", listOf(0, 2, 3, 5, 7, 8, 11), "Major & Minor"),
            HarmonettaScale("Melodic Minor", listOf(0, 2, 3, 5, 7, 9, 11), "Major & Minor"),
            HarmonettaScale("Major Pentatonic", listOf(0, 2, 4, 7, 9), "Pentatonic & Blues"),
            HarmonettaScale("Minor Pentatonic", listOf(0, 3, 5, 7, 10), "Pentatonic & Blues"),
            HarmonettaScale("Blues", listOf(0, 3, 5, 6, 7, 10), "Pentatonic & Blues"),
            HarmonettaScale("Dorian", listOf(0, 2, 3, 5, 7, 9, 10), "Modes"),
            HarmonettaScale("Phrygian", listOf(0, 1, 3, 5, 7, 8, 10), "Modes"),
            HarmonettaScale("Lydian", listOf(0, 2, 4, 6, 7, 9, 11), "Modes"),
            HarmonettaScale("Mixolydian", listOf(0, 2, 4, 5, 7, 9, 10), "Modes"),
            HarmonettaScale("Locrian", listOf(0, 1, 3, 5, 6, 8, 10), "Modes"),
            HarmonettaScale("Chromatic", (0..11).toList(), "Other")
        )
    }
}
