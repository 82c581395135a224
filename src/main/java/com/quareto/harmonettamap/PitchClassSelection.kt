/*
 * A callback taking a PitchClass that copies the current chord with only the root replaced. It
 * hands that copy, the shared states and the player to applyChord.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Applies the chosen root to the current chord. */
internal class PitchClassSelection(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>
) : (PitchClass) -> Unit {
    override fun invoke(root: PitchClass) {
        // chord.value is read when the callback runs, so the root goes onto whatever chord is
        // current then, with its quality and bass kept.
        applyChord(
            chord,
            voicingIndex,
            noteStyle,
            player,
            lastPlayedLabel,
            chord.value.copy(root = root)
        )
    }
}
