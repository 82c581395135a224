/*
 * A callback taking a ChordQuality that copies the current chord with only the quality replaced.
 * It hands that copy, the shared states and the player to applyChord.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Applies the chosen quality to the current chord. */
internal class ChordQualitySelection(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>
) : (ChordQuality) -> Unit {
    override fun invoke(quality: ChordQuality) {
        // chord.value is read when the callback runs, so the quality goes onto whatever chord is
        // current then, with its root and bass kept.
        applyChord(
            chord,
            voicingIndex,
            noteStyle,
            player,
            lastPlayedLabel,
            chord.value.copy(quality = quality)
        )
    }
}
