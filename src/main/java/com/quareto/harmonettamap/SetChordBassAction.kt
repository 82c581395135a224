/*
 * Sets or clears the chord's bass note and passes the new selection to applyChord along with the
 * shared state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class SetChordBassAction(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>,
) : (PitchClass?) -> Unit {
    /**
     * A null pitch stores a null bass, and copy leaves root and quality as they were.
     */
    override fun invoke(pitch: PitchClass?) =
        applyChord(chord, voicingIndex, noteStyle, player, lastPlayedLabel, chord.value.copy(bass = pitch))
}
