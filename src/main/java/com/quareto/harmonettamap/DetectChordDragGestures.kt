/*
 * Connects a step's chord handle to long-press drag gestures by building one action object per
 * callback over shared state. Start records the dragged step and the finger's window position.
 * Each move advances the finger and re-picks the hovered section from the bounds maps. End
 * requests a placement only when a section is hovered, and cancel only clears. The callbacks
 * communicate solely through the state holders passed in, so every one of them must get the same
 * instances.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectChordDragGestures(
    step: SongChordStep,
    draggedStepIdState: MutableState<String?>,
    handleOriginState: MutableState<Offset>,
    fingerPositionState: MutableState<Offset>,
    dropSectionIdState: MutableState<String?>,
    songState: MutableState<HarmonettaSong>,
    pendingChordPlacementState: MutableState<PendingChordPlacement?>,
    sectionBounds: SnapshotStateMap<String, Rect>,
    chordBounds: SnapshotStateMap<String, Rect>
) {
    // Suspends while it handles gestures; a drag starts only after a long press, so plain taps
    // never begin one.
    detectDragGesturesAfterLongPress(
        onDragStart = DragStartAction(
            step,
            draggedStepIdState,
            handleOriginState,
            fingerPositionState
        ),
        onDragEnd = DropAction(
            step,
            dropSectionIdState,
            songState,
            pendingChordPlacementState,
            draggedStepIdState
        ),
        onDragCancel = DragCancelAction(draggedStepIdState, dropSectionIdState),
        onDrag = DragMoveAction(
            fingerPositionState,
            sectionBounds,
            chordBounds,
            songState,
            dropSectionIdState
        )
    )
}
