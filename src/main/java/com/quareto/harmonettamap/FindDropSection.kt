/*
 * Turns a pointer position into the id of the section under it and stores it as the drop target,
 * or null when no rectangle contains the point.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class FindDropSection(
    private val sectionBounds: SnapshotStateMap<String, Rect>,
    private val dropSectionId: MutableState<String?>,
) : (Offset) -> Unit {
    /**
     * Where rectangles overlap, the first matching entry the map yields wins; if that entry's id
     * is empty the result is null, and later matches are not checked.
     */
    override fun invoke(point: Offset) {
        // First section whose bounds contain the pointer, ignoring blank ids.
        dropSectionId.value = sectionBounds.entries
            .firstOrNull { it.value.contains(point) }
            ?.key
            ?.takeIf { it.isNotEmpty() }
    }
}
