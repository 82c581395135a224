/*
 * A corner callback that transposes the current chord with transposedUsing. It passes the result,
 * the shared states and the player to applyChord.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Transposes the current chord using the chosen corner group and applies it. */
internal class CornerSelection(
    private val chord: MutableState<ChordSelection>,
    private val voicingIndex: MutableState<Int>,
    private val noteStyle: MutableState<NoteNameStyle>,
    private val player: TonePlayer,
    private val lastPlayedLabel: MutableState<String>
) : (CornerGroup) -> Unit {
    override fun invoke(corner: CornerGroup) {
        // Unlike the root, quality and bass callbacks, this one also passes the corner itself to
        // applyChord as a final argument.
        applyChord(
            chord,
            voicingIndex,
            noteStyle,
            player,
            lastPlayedLabel,
            chord.value.transposedUsing(corner),
            corner
        )
    }
}
