/*
 * Ends a chord drag by requesting placement of the step into the hovered section, then clears the
 * drag state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class DropAction(
    private val step: SongChordStep,
    private val dropSectionIdState: MutableState<String?>,
    private val songState: MutableState<HarmonettaSong>,
    private val pendingChordPlacementState: MutableState<PendingChordPlacement?>,
    private val draggedStepIdState: MutableState<String?>
) : () -> Unit by {
    val sectionId = dropSectionIdState.value
    /**
     * If the finger is released over no section, no placement is requested.
     */
    if (sectionId != null) {
        requestChordPlacement(songState, pendingChordPlacementState, step.id, sectionId)
    }
    /**
     * Both ids are cleared whether or not a drop happened, so the next drag starts without a stale
     * target.
     */
    draggedStepIdState.value = null
    dropSectionIdState.value = null
}
