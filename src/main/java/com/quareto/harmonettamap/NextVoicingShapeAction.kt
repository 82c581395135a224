/*
 * Steps to the next voicing shape in a fixed list and plays it, wrapping back to the first after
 * the last.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class NextVoicingShapeAction(
    private val voicings: List<HarmonettaVoicing>,
    private val voicingIndex: MutableState<Int>,
    private val player: TonePlayer,
    private val chord: MutableState<ChordSelection>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val lastPlayedLabel: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Returning early on an empty list avoids a modulo by zero and an out-of-range lookup.
        if (voicings.isEmpty()) return
        // For example, with 3 voicings, index 2 becomes (2 + 1) % 3 = 0.
        voicingIndex.value = (voicingIndex.value + 1) % voicings.size
        // The index is stored before the lookup, so the voicing that plays is the newly selected
        // one.
        playVoicing(player, chord, noteStyle, lastPlayedLabel, voicings[voicingIndex.value])
    }
}
