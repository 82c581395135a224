/*
 * Drops a section's rectangle from the shared bounds map by section id; removing an id that is
 * absent leaves the map unchanged.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class RemoveSectionBounds(
    private val sectionBounds: SnapshotStateMap<String, Rect>,
    private val section: SongSection,
) : () -> Unit {
    override fun invoke() {
        sectionBounds.remove(section.id)
    }
}
