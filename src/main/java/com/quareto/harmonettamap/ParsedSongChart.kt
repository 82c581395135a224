/*
 * Result of parsing chart text: optional title and key, the chord steps, and symbols that did not
 * parse as chords.
 */
package com.quareto.harmonettamap

data class ParsedSongChart(
    val name: String?,
    val key: PitchClass?,
    val steps: List<SongChordStep>,
    val unrecognizedSymbols: List<String>
)
