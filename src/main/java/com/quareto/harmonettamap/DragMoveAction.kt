/*
 * Tracks the finger during a chord drag. Each move consumes the pointer change, adds the delta to
 * the stored window position and asks dropSectionAt which section is under the finger.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMoveAction(
    private val fingerPositionState: MutableState<Offset>,
    private val sectionBounds: SnapshotStateMap<String, Rect>,
    private val chordBounds: SnapshotStateMap<String, Rect>,
    private val songState: MutableState<HarmonettaSong>,
    private val dropSectionIdState: MutableState<String?>
) : (PointerInputChange, Offset) -> Unit by { change, amount ->
    change.consume()
    /**
     * Deltas build on the start position, so (110,205) moved by (3,-4) becomes (113,201).
     */
    fingerPositionState.value = fingerPositionState.value + amount
    /**
     * A null result means no target, and DropAction then skips placement.
     */
    dropSectionIdState.value =
        dropSectionAt(sectionBounds, chordBounds, songState, fingerPositionState.value)
}
