/*
 * Changes the chord's root and hands the result to applyChord, together with the voicing,
 * note-style, player and label state it works with.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class SetChordRootAction(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>,
) : (PitchClass) -> Unit {
    /**
     * copy replaces only the root; quality and bass keep the values they had before the call.
     */
    override fun invoke(pitch: PitchClass) =
        applyChord(chord, voicingIndex, noteStyle, player, lastPlayedLabel, chord.value.copy(root = pitch))
}
