/*
 * Cancels a section drag by resetting the dragged and drop-target ids to null, leaving the song
 * untouched.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class ClearSectionDrag(
    private val draggedSectionId: MutableState<String?>,
    private val dropSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        draggedSectionId.value = null
        dropSectionId.value = null
    }
}
