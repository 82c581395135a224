/*
 * Applies a corner group to the chord. The current selection is transposed with it and sent to
 * applyChord.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class ApplyCornerAction(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>,
) : (CornerGroup) -> Unit {
    /**
     * Unlike the root, quality and bass setters, this also passes the corner itself as the last
     * argument, next to the chord transposed by it.
     */
    override fun invoke(corner: CornerGroup) =
        applyChord(
            chord,
            voicingIndex,
            noteStyle,
            player,
            lastPlayedLabel,
            chord.value.transposedUsing(corner),
            corner,
        )
}
