/*
 * Changes the chord quality and hands the result to applyChord, together with the same voicing,
 * note-style, player and label state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class SetChordQualityAction(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>,
) : (ChordQuality) -> Unit {
    /**
     * copy replaces only the quality, so root and bass carry over unchanged.
     */
    override fun invoke(quality: ChordQuality) =
        applyChord(chord, voicingIndex, noteStyle, player, lastPlayedLabel, chord.value.copy(quality = quality))
}
