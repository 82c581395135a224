/*
 * A callback taking a nullable PitchClass that copies the current chord with only the bass
 * replaced. It hands that copy, the shared states and the player to applyChord.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Applies the chosen bass note, or none, to the current chord. */
internal class BassNoteSelection(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>
) : (PitchClass?) -> Unit {
    override fun invoke(bass: PitchClass?) {
        // Passing null stores a null bass in the copy. Root and quality come from chord.value as
        // it is when the callback runs.
        applyChord(
            chord,
            voicingIndex,
            noteStyle,
            player,
            lastPlayedLabel,
            chord.value.copy(bass = bass)
        )
    }
}
