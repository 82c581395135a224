/*
 * When a long-press drag begins, marks this step as dragged and sets the finger's starting window
 * position.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val step: SongChordStep,
    private val draggedStepIdState: MutableState<String?>,
    private val handleOriginState: MutableState<Offset>,
    private val fingerPositionState: MutableState<Offset>
) : (Offset) -> Unit by {
    draggedStepIdState.value = step.id
    /**
     * The touch offset is relative to the handle, so an origin of (100,200) plus a touch at (10,5)
     * gives (110,205).
     */
    fingerPositionState.value = handleOriginState.value + it
}
