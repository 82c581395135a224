/*
 * Applies a pending placement as a copy through copyStep, with the same chordId and destination.
 * It then clears pendingChordPlacement so the choice is used up.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorCopyStepAction(
    private val pending: PendingChordPlacement,
    private val song: MutableState<HarmonettaSong>,
    private val pendingChordPlacement: MutableState<PendingChordPlacement?>
) : () -> Unit {
    override fun invoke() {
        song.copyStep(pending.chordId, pending.destinationSectionId)
        pendingChordPlacement.value = null
    }
}
