/*
 * When a drag is cancelled, clears the dragged step and the hovered section without requesting any
 * placement.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class DragCancelAction(
    private val draggedStepIdState: MutableState<String?>,
    private val dropSectionIdState: MutableState<String?>
) : () -> Unit by {
    draggedStepIdState.value = null
    dropSectionIdState.value = null
}
