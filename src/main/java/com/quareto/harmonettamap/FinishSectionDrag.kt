/*
 * Completes a section drag by moving the dragged section before or after the found drop target,
 * then always clears both drag ids, even when no target was found.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class FinishSectionDrag(
    private val section: SongSection,
    private val sectionBounds: SnapshotStateMap<String, Rect>,
    private val dropSectionId: MutableState<String?>,
    private val songState: MutableState<HarmonettaSong>,
    private val draggedSectionId: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(point: Offset) {
        dropSectionId.value?.let { target ->
            // Dropping below the target's vertical center places the section after it.
            val targetCenterY = sectionBounds[target]?.center?.y ?: point.y
            moveSection(songState, section.id, target, point.y > targetCenterY)
        }
        draggedSectionId.value = null
        dropSectionId.value = null
    }
}
