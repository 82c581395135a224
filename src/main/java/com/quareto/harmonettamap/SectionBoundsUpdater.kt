/*
 * Records a section's latest rectangle in a shared snapshot map under the section id, replacing
 * any earlier entry for that id.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class SectionBoundsUpdater(
    private val sectionBounds: SnapshotStateMap<String, Rect>,
    private val section: SongSection,
) : (Rect) -> Unit {
    override fun invoke(bounds: Rect) {
        sectionBounds[section.id] = bounds
    }
}
