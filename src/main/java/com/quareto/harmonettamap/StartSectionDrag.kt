/*
 * Marks a section as the one being dragged by storing its id in shared drag state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class StartSectionDrag(
    private val section: SongSection,
    private val draggedSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        draggedSectionId.value = section.id
    }
}
