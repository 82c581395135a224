/*
 * Maps a slot index to the display name of the root pitch transposed by that index, using the
 * given note-name style.
 */
package com.quareto.harmonettamap

internal class NoteNameSummary(
    private val root: PitchClass,
    private val noteStyle: NoteNameStyle,
) : (Int) -> CharSequence {
    override fun invoke(slotIndex: Int): CharSequence =
        root.transposed(slotIndex).displayName(noteStyle)
}
