/*
 * Applies a pending placement as a move, using the placement's chordId and destinationSectionId.
 * It then clears pendingChordPlacement so the choice is used up.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorMoveStepAction(
    private val pending: PendingChordPlacement,
    private val song: MutableState<HarmonettaSong>,
    private val pendingChordPlacement: MutableState<PendingChordPlacement?>
) : () -> Unit {
    override fun invoke() {
        song.moveStep(pending.chordId, pending.destinationSectionId)
        pendingChordPlacement.value = null
    }
}
